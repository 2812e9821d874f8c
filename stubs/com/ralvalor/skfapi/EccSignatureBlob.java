package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF ECC signature.
 */
public class EccSignatureBlob extends ParcelStruct {
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];
    public static final Creator<EccSignatureBlob> CREATOR = creator(EccSignatureBlob.class);
}
