package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF ECC cipher text.
 */
public class EccCipherBlob extends ParcelStruct {
    public byte[] xXCoordinate = new byte[64];
    public byte[] yCoordinate = new byte[64];
    public byte[] hash = new byte[32];
    public int cipherLen;
    public byte[] cipher = new byte[0];
    public static final Creator<EccCipherBlob> CREATOR = creator(EccCipherBlob.class);
}
