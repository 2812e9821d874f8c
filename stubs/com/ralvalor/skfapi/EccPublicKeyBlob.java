package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF ECC public key; the 32-byte coordinates stand in the upper halves.
 */
public class EccPublicKeyBlob extends ParcelStruct {
    public int bitLen;
    public byte[] xCoordinate = new byte[64];
    public byte[] yCoordinate = new byte[64];
    public static final Creator<EccPublicKeyBlob> CREATOR = creator(EccPublicKeyBlob.class);
}
