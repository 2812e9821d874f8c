package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF RSA public key.
 */
public class RsaPublicKeyBlob extends ParcelStruct {
    public int bitLen;
    public byte[] modulus = new byte[256];
    public byte[] publicExponent = new byte[4];
    public static final Creator<RsaPublicKeyBlob> CREATOR = creator(RsaPublicKeyBlob.class);
}
