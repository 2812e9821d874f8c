/*
 * Computes the two-byte file ID of one file in a container from the formula above. For example,
 * container 2's sign certificate is 0x28 + 14 + 4 = 0x3A, giving {0, 0x3A}.
 */
package com.ralvalor.multichip.jniapi;

/**
 * 容器中密钥与证书的文件ID: 容器n的文件为 {0, 0x28 + 7*n + k}
 * k: 0 容器名, 1 交换证书, 2 交换公钥, 3 交换私钥, 4 签名证书, 5 签名公钥, 6 签名私钥
 */
public class Arithmetic {

    private static byte[] getFid(int containerId, int k) {
        // The low byte stays distinct for containerId 0 to 29 (29 with k 6 gives 249); from 30 up
        // the cast wraps past 0xFF.
        return new byte[]{0, (byte) (0x28 + 0x07 * containerId + k)};
    }

    public static byte[] getExchangeCertFid(int containerId) {
        return getFid(containerId, 1);
    }

    public static byte[] getExchangePubKeyFid(int containerId) {
        return getFid(containerId, 2);
    }

    public static byte[] getExchangePriKeyFid(int containerId) {
        return getFid(containerId, 3);
    }

    public static byte[] getSignCertFid(int containerId) {
        return getFid(containerId, 4);
    }

    public static byte[] getSignPubKeyFid(int containerId) {
        return getFid(containerId, 5);
    }

    public static byte[] getSignPriKeyFid(int containerId) {
        return getFid(containerId, 6);
    }
}
