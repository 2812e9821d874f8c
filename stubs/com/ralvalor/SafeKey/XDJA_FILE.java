package com.ralvalor.SafeKey;

import com.ralvalor.skfapi.ParcelStruct;

/**
 * Stand-in (not the vendor's code): a card file's description.
 */
public class XDJA_FILE extends ParcelStruct {
    public byte[] id = new byte[2];
    public byte type;
    public int room;
    public byte read_Acl;
    public byte write_Acl;
    public byte use_Acl;
    public static final Creator<XDJA_FILE> CREATOR = creator(XDJA_FILE.class);
}
