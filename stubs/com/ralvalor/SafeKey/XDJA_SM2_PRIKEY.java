package com.ralvalor.SafeKey;

import com.ralvalor.skfapi.ParcelStruct;

/**
 * Stand-in (not the vendor's code): an SM2 private key.
 */
public class XDJA_SM2_PRIKEY extends ParcelStruct {
    public byte[] d = new byte[32];
    public static final Creator<XDJA_SM2_PRIKEY> CREATOR = creator(XDJA_SM2_PRIKEY.class);
}
