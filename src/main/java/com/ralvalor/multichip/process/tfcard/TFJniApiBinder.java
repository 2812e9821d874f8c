/*
 * Chip binder for a TF card under one storage root, with chip type 2. Opening first tries the
 * device by the app's package name, then by the card path, and records the handle and device info
 * only when both the open and GetDevInfo succeed.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.process.SupperJniApiBinder;

/**
 * 一个TF卡路径上的JNI API, 芯片类型2
 */
public class TFJniApiBinder extends SupperJniApiBinder {
    private String tfcardPath;

    TFJniApiBinder(Context context, String tfcardPath) {
        super(context);
        // A trailing slash is added when missing, so "/mnt/x" becomes "/mnt/x/".
        this.tfcardPath = tfcardPath.endsWith("/") ? tfcardPath : tfcardPath + "/";
    }

    @Override
    protected int selfOpenDev() {
        long[] devHandle = new long[1];
        int ret = getApi().OpenDevByNameEx(context.getPackageName().getBytes(), devHandle);
        if (ret != 0) {
            // The path is tried only when opening by package name fails.
            ret = getApi().OpenDevByName(tfcardPath.getBytes(), devHandle);
        }
        XDJA_DEVINFO info = new XDJA_DEVINFO();
        if (ret == 0) {
            mHandle = devHandle[0];
            ret = getApi().GetDevInfo(mHandle, info);
        }
        // On any failure devInfo is reset to null, so the next getJniApiParam tries to open again.
        devInfo = ret == 0 ? info : null;
        return ret;
    }

    @Override
    protected boolean isDevOnline(int errcode) {
        // 句柄已失效时再次打开
        return errcode == -1 && selfOpenDev() == 0;
    }

    @Override
    protected int getChipType() {
        return 2;
    }
}
