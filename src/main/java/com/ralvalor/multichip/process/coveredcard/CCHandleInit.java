/*
 * Opens the covered card by starting CCProcessService with an "openCC" request that carries a
 * reply Messenger, then blocking up to 3500 ms on a latch until a supported flag comes back.
 * openCC is the receiving half: it closes and reopens the SE service through the stored CCJniApi's
 * TMC API and sends the resulting status back through that Messenger. The two halves share the
 * singleton's ccJniApi field, which openCard sets before starting the service and openCC reads. On
 * success, mDevInfo is refreshed for CCJniApiBinder to read.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanbemex.model.Card;
import com.ralvalor.SafeKey.XDJA_DEVINFO;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CCHandleInit {

    private static final String TAG = "CCHandleIntTag";
    public static final String KEY_PARAM = "param";
    public static final String KEY_BUNDLE = "Bundle";
    public static final String KEY_MESSENGER = "Messenger";
    public static final String VALUE_OPENCC = "openCC";
    private Context context;
    private static volatile CCHandleInit instance = null;
    private CCJniApi ccJniApi;

    XDJA_DEVINFO mDevInfo = new XDJA_DEVINFO();

    private CCHandleInit(Context context) {
        this.context = context;
    }

    /**
     * Double-checked lazy singleton: only the context of the first successful call is kept, and
     * later contexts are ignored. A null context throws even when the instance already exists.
     */
    public static CCHandleInit getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null!");
        }

        if (instance == null) {
            synchronized (CCHandleInit.class) {
                if (instance == null) {
                    instance = new CCHandleInit(context);
                }
            }

        }
        return instance;
    }

    /**
     * 启动CC进程服务打开卡，并等待其返回是否支持
     *
     * @param jniApi
     * @return 返回错误码
     */
    public int openCard(final CCJniApi jniApi) {
        Log.e(TAG, "=================== openCard ");
        // The SIM check runs before the null check, so a missing SIM yields -1, the same code as a
        // timeout or an unsupported card, while -2 means only a null jniApi.
        if (judgeSimIsReady() != 0) {
            return -1;
        }

        if (jniApi == null) {
            Log.e(TAG, "=================== jniApi null ");
            return -2;
        }

        // Stored before the service is started, because openCC falls back to replying false when
        // this field is still null.
        ccJniApi = jniApi;

        // A one-element array lets the anonymous handler write the reply back to this frame, and
        // the latch of count 1 releases on the first reply.
        final boolean[] isSupportedFlag = new boolean[1];
        isSupportedFlag[0] = false;
        final CountDownLatch latch = new CountDownLatch(1);

        // Replies are handled on the main looper, so the latch can only be counted down while the
        // main thread is free; a call made on the main thread waits out the full timeout and
        // returns -1.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj must be a Boolean; openCC sends the card's supported status or false.
                isSupportedFlag[0] = (Boolean) msg.obj;
                latch.countDown();
                Log.w(TAG, "cc init handleMessage " + isSupportedFlag[0]);
            }
        });

        Intent intent = new Intent();
        intent.putExtra(KEY_PARAM, VALUE_OPENCC);
        intent.setClass(context, CCProcessService.class);
        Bundle bundle = new Bundle();
        // The binder travels inside a nested Bundle under KEY_BUNDLE/KEY_MESSENGER, the same keys
        // openCC reads back.
        bundle.putBinder(KEY_MESSENGER, messenger.getBinder());
        intent.putExtra(KEY_BUNDLE, bundle);
        context.startService(intent);

        try {
            // The await result is ignored: on timeout or interrupt the flag stays false and the
            // method returns -1.
            latch.await(3500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (isSupportedFlag[0]) {
            // Fills mDevInfo for slot 0; the return value of this call does not change the 0
            // returned.
            jniApi.GetDevInfoPri(0, mDevInfo);
            return 0;
        }

        return -1;
    }

    /**
     * The SE service is closed before it is opened, so each request starts a fresh session. An
     * exception such as a missing bundle is only logged and no reply is sent, which leaves the
     * caller waiting for its timeout.
     */
    public void openCC(final Context context, Intent intent) {
        try {
            Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);
            final Messenger messenger = new Messenger(bundle.getBinder(KEY_MESSENGER));
            if (ccJniApi != null) {
                ccJniApi.getTMCAPI().CloseSEService();
            }
            Log.w(TAG, "OpenSEService OpenSEService before");
            if (ccJniApi != null) {
                // The status is sent from the SCSupported callback whenever it fires, not when
                // OpenSEService returns.
                ccJniApi.getTMCAPI().OpenSEService(context, new Card.SCSupported() {
                    @Override
                    public void isSupported(boolean status) {
                        Message msg = Message.obtain();
                        try {
                            msg.obj = status;
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        String otiType = ccJniApi.getTMCAPI().GetOtiType();
                        Log.w(TAG, "OpenSEService is supported " + status + " otiType: " + otiType);
                    }
                });
            } else {
                // With no CCJniApi, false is sent at once so the caller's latch releases without
                // waiting for the timeout.
                Message msg = Message.obtain();
                try {
                    msg.obj = false;
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 only for SIM_STATE_READY and -1 for every other SIM state.
     */
    private int judgeSimIsReady() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        Log.e(TAG, "=================== simState = " + simState);
        //SIM卡就绪
        if (simState == TelephonyManager.SIM_STATE_READY) {
            return 0;
        } else {
            return -1;
        }
    }

}
