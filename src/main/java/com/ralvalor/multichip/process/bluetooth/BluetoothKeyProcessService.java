/*
 * Service for the Bluetooth key process; onBind returns null, so binding yields no interface.
 */
package com.ralvalor.multichip.process.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 蓝牙密钥进程的服务, 蓝牙关闭时被停止
 */
public class BluetoothKeyProcessService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
