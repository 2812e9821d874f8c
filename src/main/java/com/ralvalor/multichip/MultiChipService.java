/*
 * Bound service that returns one of two singleton binders chosen by the intent action. The
 * IMultiChipUnitePin class name gives the unite-PIN binder; any other action, including null,
 * gives the chip-list binder.
 */
package com.ralvalor.multichip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 对外服务: 绑定时按action交出统一PIN码接口或芯片信息接口
 */
public class MultiChipService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        if (IMultiChipUnitePin.class.getName().equals(intent.getAction())) {
            return MultiChipUnitePinBinder.getInstance(this);
        }
        return GetMultiJniApiBinder.getInstance(this);
    }
}
