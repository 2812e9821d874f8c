package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF ECC private key; the 32-byte key stands in the upper half.
 */
public class EccPrivateKeyBlob extends ParcelStruct {
    public int bitLen;
    public byte[] privateKey = new byte[64];
    public static final Creator<EccPrivateKeyBlob> CREATOR = creator(EccPrivateKeyBlob.class);
}
