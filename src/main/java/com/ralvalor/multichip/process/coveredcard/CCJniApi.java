/*
 * Native API for the covered card that sends every card operation to the SIM card of its Card
 * object, whatever handle is given. When no card can be reached, the code used is
 * Card.ERR_SE_CLOSED. Two helpers keep older call shapes by calling the inherited methods with
 * handle 0.
 */
package com.ralvalor.multichip.process.coveredcard;

import com.lanbemex.model.Card;
import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.SimCard;
import com.ralvalor.SafeKey.XDJA_DEVINFO;

/**
 * 贴膜卡的JNI API: 经TMC的SE服务操作SIM卡上唯一的贴膜卡, 与句柄无关
 */
public class CCJniApi extends JNIAPI {
    private Card tmcApi = new Card();

    public Card getTMCAPI() {
        return tmcApi;
    }

    @Override
    protected SimCard card(long handle) {
        return tmcApi.getSimCard();
    }

    @Override
    protected int absent() {
        return Card.ERR_SE_CLOSED;
    }

    /**
     * type is not used; device info always comes from the one SIM card.
     */
    public int GetDevInfoPri(int type, XDJA_DEVINFO devInfo) {
        return GetDevInfo(0, devInfo);
    }

    public int SM4(byte[] dataIn, int dataLen, int flag, byte[] dataOut, int[] MBData, byte kID, byte[] IV) {
        // kID and IV go to the inherited SM4 unchanged.
        return SM4(0, dataIn, dataLen, flag, dataOut, kID, IV);
    }
}
