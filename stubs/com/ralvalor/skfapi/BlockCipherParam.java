package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): the SKF block cipher parameters.
 */
public class BlockCipherParam extends ParcelStruct {
    public byte[] iv = new byte[32];
    public int ivLen;
    public int paddingType;
    public int feedBitLen;
    public static final Creator<BlockCipherParam> CREATOR = creator(BlockCipherParam.class);
}
