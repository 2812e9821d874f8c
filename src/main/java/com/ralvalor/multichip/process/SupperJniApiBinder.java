/*
 * Base for each chip's cross-process IJniApi. A subclass opens its device, stores the handle in
 * mHandle and the info in devInfo, names its chip type and decides when a failure means the device
 * was reopened. Every device method ignores the caller's handle, runs the native call on mHandle
 * and goes through retry, which calls once and calls again only after a reopen. getJniApiParam
 * opens lazily and is how providers tell whether a card is present. callMethod passes whole
 * command bundles to SupperHandleMethod with this binder as the target.
 */
package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.param.JniApiParam;

/**
 * 芯片JNI API的跨进程接口; 设备操作使用自己的句柄mHandle, 返回值表明卡已重新插入时重试一次
 */
public abstract class SupperJniApiBinder extends IJniApi.Stub {
    /**
     * One native API object is shared by every binder in the process; each binder reaches it
     * through getApi.
     */
    private static JNIAPI jniapi = new JNIAPI();
    protected Context context;
    /**
     * Set by selfOpenDev; it stays at its old value when a reopen fails.
     */
    protected long mHandle;
    /**
     * null means the device has not been opened successfully, which makes getJniApiParam try to
     * open it.
     */
    protected XDJA_DEVINFO devInfo;

    protected SupperJniApiBinder(Context context) {
        this.context = context;
    }

    protected JNIAPI getApi() {
        return jniapi;
    }

    /**
     * @return 当前打开的卡的卡号与芯片类型, 没有卡时返回null
     */
    public JniApiParam getJniApiParam() {
        // A fresh buffer is filled on each call, so the card id reflects the card reachable
        // through mHandle now, not the cached devInfo.
        XDJA_DEVINFO info = new XDJA_DEVINFO();
        try {
            if (devInfo == null) {
                // If opening fails, the GetDevInfo below still runs through retry on the current
                // mHandle, and a nonzero result yields null.
                selfOpenDev();
            }
            if (GetDevInfo(mHandle, info) != 0) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        JniApiParam param = new JniApiParam();
        // The card id is the first 32 bytes of cardid in the default charset; the chip type comes
        // from the subclass, for example 2 for a TF card.
        param.cardId = new String(info.cardid, 0, 32);
        param.chipType = getChipType();
        return param;
    }

    /**
     * Implementations set mHandle and devInfo when the open succeeds; TFJniApiBinder returns 0 on
     * success.
     */
    protected abstract int selfOpenDev() throws RemoteException;

    /**
     * @return 设备操作返回errcode后, 卡重新打开成功时返回true
     */
    protected abstract boolean isDevOnline(int errcode) throws RemoteException;

    protected abstract int getChipType();

    /**
     * One native call as a lambda, so retry can run it a second time.
     */
    private interface DevCall {
        int call();
    }

    /**
     * 执行设备操作, 卡重新打开后重试一次
     */
    private int retry(DevCall devCall) throws RemoteException {
        // The lambdas read the mHandle field at call time, so after isDevOnline reopens the device
        // the second call uses the new handle. For example, a TF call returning -1 followed by a
        // successful reopen is run once more, and that second result is returned even if it fails.
        int ret = devCall.call();
        if (isDevOnline(ret)) {
            ret = devCall.call();
        }
        return ret;
    }

    @Override
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        return SupperHandleMethod.getInstance().callMethod(this, bundle);
    }

    @Override
    public int CreateFile(long handle, XDJA_FILE file) throws RemoteException {
        // The handle argument is ignored here and in every method below; all of them use mHandle.
        return retry(() -> getApi().CreateFile(mHandle, file));
    }

    @Override
    public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) throws RemoteException {
        // The parameter devInfo hides the field, so this fills the caller's buffer and leaves the
        // cached devInfo unchanged.
        return retry(() -> getApi().GetDevInfo(mHandle, devInfo));
    }

    @Override
    public int ReadFile(long handle, byte[] fid, int pos, int len, byte[] data) throws RemoteException {
        return retry(() -> getApi().ReadFile(mHandle, fid, pos, len, data));
    }

    @Override
    public int WriteFile(long handle, byte[] fid, int pos, int len, byte[] data) throws RemoteException {
        return retry(() -> getApi().WriteFile(mHandle, fid, pos, len, data));
    }

    @Override
    public int VerifyPIN(long handle, int role, byte[] pin, int pinLen) throws RemoteException {
        return retry(() -> getApi().VerifyPIN(mHandle, role, pin, pinLen));
    }

    @Override
    public int GenSM2KeyPair(long handle, byte[] pubFid, byte[] priFid, XDJA_SM2_PUBKEY pubKey, XDJA_SM2_PRIKEY priKey) throws RemoteException {
        return retry(() -> getApi().GenSM2KeyPair(mHandle, pubFid, priFid, pubKey, priKey));
    }

    @Override
    public int GenRSAKeyPair(long handle, int bits, byte[] pubFid, byte[] priFid, byte[] pubKey, byte[] priKey) throws RemoteException {
        return retry(() -> getApi().GenRSAKeyPair(mHandle, bits, pubFid, priFid, pubKey, priKey));
    }

    @Override
    public int WriteCert(long handle, byte[] fid, byte[] cert, int len) throws RemoteException {
        return retry(() -> getApi().WriteCert(mHandle, fid, cert, len));
    }

    @Override
    public int WriteSm2PubKey(long handle, byte[] fid, XDJA_SM2_PUBKEY pubKey) throws RemoteException {
        return retry(() -> getApi().WriteSm2PubKey(mHandle, fid, pubKey));
    }

    @Override
    public int WriteSm2PriKey(long handle, byte[] fid, XDJA_SM2_PRIKEY priKey) throws RemoteException {
        return retry(() -> getApi().WriteSm2PriKey(mHandle, fid, priKey));
    }

    @Override
    public int SM2DecryptGM(long handle, byte[] fid, byte[] dataIn, int dataLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return retry(() -> getApi().SM2DecryptGM(mHandle, fid, dataIn, dataLen, dataOut, outLen));
    }

    @Override
    public int SM1KEY(long handle, byte[] key, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] iv) throws RemoteException {
        return retry(() -> getApi().SM1KEY(mHandle, key, dataIn, dataLen, flag, dataOut, iv));
    }

    @Override
    public int SM4KEY(long handle, byte[] key, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] iv) throws RemoteException {
        return retry(() -> getApi().SM4KEY(mHandle, key, dataIn, dataLen, flag, dataOut, iv));
    }

    @Override
    public int GetPinTryCount(long handle, int role) throws RemoteException {
        return retry(() -> getApi().GetPinTryCount(mHandle, role));
    }
}
