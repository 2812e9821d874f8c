/*
 * Service of the TF process that hands every start command, with this service, to the TFHandle
 * singleton and returns its start mode; binding returns null.
 */
package com.ralvalor.multichip.process.tfcard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TF卡进程的服务: 启动命令交给TFHandle处理
 */
public class XdjaTFProcessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return TFHandle.getInstance().handleOnStartCommand(this, intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
