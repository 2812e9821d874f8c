package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF enveloped key pair.
 */
public class EnvelopedKeyBlob extends ParcelStruct {
    public int version;
    public int ulSymmAlgID;
    public int ulBits;
    public byte[] cbEncryptedPriKey = new byte[64];
    public EccPublicKeyBlob pubKey = new EccPublicKeyBlob();
    public EccCipherBlob eccCipherBlob = new EccCipherBlob();
    public static final Creator<EnvelopedKeyBlob> CREATOR = creator(EnvelopedKeyBlob.class);
}
