/*
 * Converts an int to and from four bytes, lowest byte first: intToBytes(0x12345678) is {0x78,
 * 0x56, 0x34, 0x12}.
 */
package com.ralvalor.multichip.utils;

/**
 * int与4字节的转换, 小端序(SKF结构的C内存布局)
 */
public class ConvertUtil {

    public static int bytesToInt(byte[] bytes) {
        // Only the first four bytes are read, so the array needs at least four; & 0xff stops
        // negative bytes from spreading their sign bits.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
