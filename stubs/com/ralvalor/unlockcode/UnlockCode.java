package com.ralvalor.unlockcode;

/**
 * Stand-in (not the vendor's code) for the unlock code library: a plain derivation of a card's
 * UID (10 hex digits) from its id (32 hex digits) and of its USN (14 decimal digits) from the UID.
 */
public class UnlockCode {
    public static final int ERROR_FORMAT = -1;

    /** uid[i] = the hex digit of the XOR of the id's digits i, i + 10, i + 20 (and i + 30). */
    public int CID2UID(byte[] cid, byte[] uid) {
        if (cid == null || cid.length != 32 || uid == null || uid.length < 10 || !isHex(cid)) {
            return ERROR_FORMAT;
        }
        for (int i = 0; i < 10; i++) {
            int digit = 0;
            for (int j = i; j < 32; j += 10) {
                digit ^= Character.digit(cid[j], 16);
            }
            uid[i] = (byte) Character.forDigit(digit, 16);
        }
        return 0;
    }

    /** The UID read as a hex number, written as 14 decimal digits. */
    public int UID2USN(byte[] uid, byte[] usn) {
        if (uid == null || uid.length < 10 || usn == null || usn.length < 14 || !isHex(uid)) {
            return ERROR_FORMAT;
        }
        long value = Long.parseLong(new String(uid, 0, 10), 16);
        System.arraycopy(String.format("%014d", value).getBytes(), 0, usn, 0, 14);
        return 0;
    }

    private boolean isHex(byte[] digits) {
        for (byte digit : digits) {
            if (Character.digit(digit, 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
