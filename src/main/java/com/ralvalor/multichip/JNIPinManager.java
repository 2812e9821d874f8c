/*
 * Unlocks a PIN and sets a new one only when the caller proves the card's USN. It reads the open
 * card's device info, derives a 10-byte UID from the 32-character card id and a 14-byte USN from
 * that, compares it with the given usn, then calls UnlockPIN. It also reads the COS version text
 * from device info.
 */
package com.ralvalor.multichip;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.errorcode.MultiChipUnitePinErrorCode;
import com.ralvalor.unlockcode.UnlockCode;

import java.util.Arrays;

/**
 * 使用USN和解锁码解锁并修改PIN码
 */
public class JNIPinManager {
    private static JNIPinManager instance;

    public static synchronized JNIPinManager getInstance() {
        if (instance == null) {
            instance = new JNIPinManager();
        }
        return instance;
    }

    /**
     * 卡的USN与参数中的usn一致时, 用解锁码解锁并设置新PIN码
     */
    public int XdjaUnlockPinUseUsn(JNIAPI api, long handle, int role, byte[] usn, byte[] usnlockCode, byte[] newPin) {
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        int ret = api.GetDevInfo(handle, devInfo);
        // A failed GetDevInfo returns its own code before any USN work.
        if (ret != 0) {
            return ret;
        }
        byte[] uid = new byte[10];
        byte[] cardUsn = new byte[14];
        UnlockCode unlock = new UnlockCode();
        // Only the first 32 bytes of cardid are used, lowercased before the UID is derived.
        ret = unlock.CID2UID(new String(devInfo.cardid, 0, 32).toLowerCase().getBytes(), uid);
        if (ret == 0) {
            ret = unlock.UID2USN(uid, cardUsn);
        }
        if (ret != 0) {
            return ret;
        }
        // A usn of any length other than 14 also fails here, since Arrays.equals compares lengths
        // first.
        if (!Arrays.equals(cardUsn, usn)) {
            return MultiChipUnitePinErrorCode.ERROR_PARAM_USN_ERROR;
        }
        return api.UnlockPIN(handle, role, usnlockCode, usnlockCode.length, newPin, newPin.length);
    }

    /**
     * @return COS版本
     */
    public String getCosVer(XDJA_DEVINFO devInfo) {
        // trim removes every char up to U+0020, so trailing zero bytes and spaces of the
        // fixed-size field are dropped.
        return new String(devInfo.cosver).trim();
    }
}
