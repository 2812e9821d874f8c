/*
 * Holds what subclasses share: the application context, and the device name as bytes in the
 * platform default charset.
 */
package com.ralvalor.multichip.process.board;

import android.content.Context;

import com.ralvalor.multichip.process.SupperChipBinder;

/**
 * <p>
 * 板载芯片操作类
 */

public abstract class OnboardChipBinder extends SupperChipBinder {
    protected Context context;
    protected byte[] devName;

    protected OnboardChipBinder(Context context, String dev) {
        this.context = context.getApplicationContext();
        devName = dev.getBytes();
    }
}
