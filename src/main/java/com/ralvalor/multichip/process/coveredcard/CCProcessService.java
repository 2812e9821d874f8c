/*
 * Service of the covered-card process. Between onCreate and onDestroy it listens for SIM state
 * changes and, when the SIM is reported absent, tells the CCJniApiBinder singleton. A start
 * command whose KEY_PARAM extra equals VALUE_OPENCC makes CCHandleInit open the card.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 贴膜卡进程的服务: 打开贴膜卡的SE服务; SIM卡拔出时关闭
 */
public class CCProcessService extends Service {
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    private BroadcastReceiver simStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "ss" extra value "ABSENT" acts; every other SIM state is ignored.
            if ("ABSENT".equals(intent.getStringExtra("ss"))) {
                // The application context is passed, so the singleton does not keep the receiver's
                // context.
                CCJniApiBinder.getInstance(context.getApplicationContext()).handleSimAbsent();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(simStateReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check covers a start with no intent; other start commands do nothing.
        if (intent != null && CCHandleInit.VALUE_OPENCC.equals(intent.getStringExtra(CCHandleInit.KEY_PARAM))) {
            CCHandleInit.getInstance(getApplicationContext()).openCC(this, intent);
        }
        // START_NOT_STICKY: after the process is killed, the service is not restarted until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(simStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
