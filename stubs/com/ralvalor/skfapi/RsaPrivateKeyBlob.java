package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF RSA key pair.
 */
public class RsaPrivateKeyBlob extends ParcelStruct {
    public int bitLen;
    public byte[] modulus = new byte[256];
    public byte[] publicExponent = new byte[4];
    public byte[] privateExponent = new byte[256];
    public static final Creator<RsaPrivateKeyBlob> CREATOR = creator(RsaPrivateKeyBlob.class);
}
