package com.ralvalor.skfapi;


/**
 * Stand-in (not the vendor's code): an SKF file's attributes.
 */
public class FileAttribute extends ParcelStruct {
    public byte[] fileName = new byte[32];
    public int fileSize;
    public int readRights;
    public int writeRights;
    public static final Creator<FileAttribute> CREATOR = creator(FileAttribute.class);
}
