package com.ralvalor.multichip;

import android.os.Bundle;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

/**
 * 芯片的JNI API接口
 */
interface IJniApi {
    int CreateFile(long handle, in XDJA_FILE file);
    int GetDevInfo(long handle, inout XDJA_DEVINFO devInfo);
    int ReadFile(long handle, in byte[] fid, int pos, int len, inout byte[] data);
    int WriteFile(long handle, in byte[] fid, int pos, int len, in byte[] data);
    int VerifyPIN(long handle, int role, in byte[] pin, int pinLen);
    int GenSM2KeyPair(long handle, in byte[] pubFid, in byte[] priFid, inout XDJA_SM2_PUBKEY pubKey, inout XDJA_SM2_PRIKEY priKey);
    int GenRSAKeyPair(long handle, int bits, in byte[] pubFid, in byte[] priFid, inout byte[] pubKey, inout byte[] priKey);
    int WriteCert(long handle, in byte[] fid, in byte[] cert, int len);
    int WriteSm2PubKey(long handle, in byte[] fid, in XDJA_SM2_PUBKEY pubKey);
    int WriteSm2PriKey(long handle, in byte[] fid, in XDJA_SM2_PRIKEY priKey);
    int SM2DecryptGM(long handle, in byte[] fid, in byte[] dataIn, int dataLen, inout byte[] dataOut, inout int[] outLen);
    int SM1KEY(long handle, in byte[] key, in byte[] dataIn, int dataLen, int flag, inout byte[] dataOut, in byte[] iv);
    int SM4KEY(long handle, in byte[] key, in byte[] dataIn, int dataLen, int flag, inout byte[] dataOut, in byte[] iv);
    int GetPinTryCount(long handle, int role);
    Bundle callMethod(in Bundle bundle);
}
