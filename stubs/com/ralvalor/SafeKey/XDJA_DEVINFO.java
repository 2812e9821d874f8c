package com.ralvalor.SafeKey;

import com.ralvalor.skfapi.ParcelStruct;

/**
 * Stand-in (not the vendor's code): a card's device information.
 */
public class XDJA_DEVINFO extends ParcelStruct {
    public byte[] cardid = new byte[32];
    public int cardtype;
    public byte[] cosver = new byte[16];
    public int reserve;
    public static final Creator<XDJA_DEVINFO> CREATOR = creator(XDJA_DEVINFO.class);
}
