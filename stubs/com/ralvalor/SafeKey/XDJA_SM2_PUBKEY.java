package com.ralvalor.SafeKey;

import com.ralvalor.skfapi.ParcelStruct;

/**
 * Stand-in (not the vendor's code): an SM2 public key.
 */
public class XDJA_SM2_PUBKEY extends ParcelStruct {
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];
    public static final Creator<XDJA_SM2_PUBKEY> CREATOR = creator(XDJA_SM2_PUBKEY.class);
}
