package com.ralvalor.cc;

/**
 * Stand-in (not the vendor's code) for the covered-card library's hex helpers.
 */
public class Util {

    /** Hex text to bytes; len[0] receives the byte count. */
    public static void Str2Byte(String hex, byte[] out, int[] len) {
        int n = Math.min(hex.length() / 2, out.length);
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        len[0] = n;
    }

    /** len bytes from off as upper-case hex text. */
    public static String Byte2Str(byte[] data, int off, int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }
}
