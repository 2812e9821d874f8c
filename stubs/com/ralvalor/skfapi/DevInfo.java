package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): the SKF device information; serialNumber and reserved[0..32] hold the card id.
 */
public class DevInfo extends ParcelStruct {
    public byte[] label = new byte[32];
    public byte[] serialNumber = new byte[32];
    public byte[] reserved = new byte[64];
    public static final Creator<DevInfo> CREATOR = creator(DevInfo.class);
}
