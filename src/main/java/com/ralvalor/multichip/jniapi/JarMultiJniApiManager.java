/*
 * Finds a chip by card id in the chip list of GetMultiJniApiBinder and wraps its binder in a
 * JarJniApiProxy. The result pairs a code with the proxy, so callers must check the first value
 * before using the second.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.multichip.GetMultiJniApiBinder;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.errorcode.MultiChipUnitePinErrorCode;
import com.ralvalor.multichip.param.JniApiParam;

/**
 * 按卡号从芯片列表中取得芯片的JNI接口代理
 */
public class JarMultiJniApiManager {
    private static JarMultiJniApiManager instance;

    public static synchronized JarMultiJniApiManager getInstance() {
        if (instance == null) {
            instance = new JarMultiJniApiManager();
        }
        return instance;
    }

    /**
     * @return 找到卡号对应的芯片时返回(0, 代理), 否则返回(错误码, null)
     */
    public Pair<Integer, JarJniApiProxy> make(Context context, String cardId) {
        try {
            // The list is asked for on each call, so a card inserted or removed since the last
            // call is taken into account.
            for (Bundle bundle : GetMultiJniApiBinder.getInstance(context).getMultiJniApi()) {
                JniApiParam param = bundle.getParcelable("JniApiParam");
                // Matching ignores case; bundles without a JniApiParam are skipped and the first
                // match wins.
                if (param != null && param.cardId.equalsIgnoreCase(cardId)) {
                    return Pair.create(0, new JarJniApiProxy(IJniApi.Stub.asInterface(bundle.getBinder("Binder"))));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return Pair.create(MultiChipUnitePinErrorCode.ERROR_EXCEPTION, null);
        }
        // An empty list or no matching card gives ERROR_PARAM with a null proxy.
        return Pair.create(MultiChipUnitePinErrorCode.ERROR_PARAM, null);
    }
}
