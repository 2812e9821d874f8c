/*
 * Parcelable record of a chip: its type, unique id and manufacturer. The parcel constructor must
 * read fields in the order writeToParcel writes them: chipType, uniqueID, then manufacturer.
 */
package com.ralvalor.multichip.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 芯片信息: 芯片类型, 唯一标识(卡号), 厂商
 */
public class ChipParam implements Parcelable {
    public int chipType;
    public String uniqueID;
    public String manufacturer;

    public ChipParam() {
    }

    protected ChipParam(Parcel in) {
        chipType = in.readInt();
        uniqueID = in.readString();
        manufacturer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chipType);
        dest.writeString(uniqueID);
        dest.writeString(manufacturer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object on the receiving side of a Bundle or Binder call.
     */
    public static final Creator<ChipParam> CREATOR = new Creator<ChipParam>() {
        @Override
        public ChipParam createFromParcel(Parcel in) {
            return new ChipParam(in);
        }

        @Override
        public ChipParam[] newArray(int size) {
            return new ChipParam[size];
        }
    };
}
