/*
 * Parcelable record of a listed chip's card id and chip type. It is stored under "JniApiParam" in
 * each chip bundle, and both sides must keep the order cardId then chipType.
 */
package com.ralvalor.multichip.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 芯片JNI API的信息: 卡号, 芯片类型(1 板载, 2 TF, 4 蓝牙, 8 贴膜卡)
 */
public class JniApiParam implements Parcelable {
    public String cardId;
    public int chipType;

    public JniApiParam() {
    }

    /**
     * Reads in the same order writeToParcel writes; a null cardId survives the round trip.
     */
    protected JniApiParam(Parcel in) {
        cardId = in.readString();
        chipType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeInt(chipType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JniApiParam> CREATOR = new Creator<JniApiParam>() {
        @Override
        public JniApiParam createFromParcel(Parcel in) {
            return new JniApiParam(in);
        }

        @Override
        public JniApiParam[] newArray(int size) {
            return new JniApiParam[size];
        }
    };
}
