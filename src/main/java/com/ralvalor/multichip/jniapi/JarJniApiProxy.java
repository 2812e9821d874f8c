/*
 * Wraps one chip's IJniApi binder for callers in this process. It always passes handle 0, as the
 * chip side uses its own handle, and turns a RemoteException into ERROR_EXCEPTION after printing
 * it.
 */
package com.ralvalor.multichip.jniapi;

import android.os.RemoteException;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.errorcode.MultiChipUnitePinErrorCode;

/**
 * 通过芯片的IJniApi调用其JNI接口; 芯片使用自己的句柄
 */
public class JarJniApiProxy {
    private IJniApi jniApi;

    /**
     * Package-private: JarMultiJniApiManager builds these from a listed chip's binder.
     */
    JarJniApiProxy(IJniApi jniApi) {
        this.jniApi = jniApi;
    }

    public int GetPinTryCount(int role) {
        try {
            return jniApi.GetPinTryCount(0, role);
        } catch (RemoteException e) {
            e.printStackTrace();
            return MultiChipUnitePinErrorCode.ERROR_EXCEPTION;
        }
    }

    public int GetDevInfo(XDJA_DEVINFO devInfo) {
        try {
            return jniApi.GetDevInfo(0, devInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return MultiChipUnitePinErrorCode.ERROR_EXCEPTION;
        }
    }
}
