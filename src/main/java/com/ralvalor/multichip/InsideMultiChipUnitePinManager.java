/*
 * Lazily created singleton that hands a chip PIN operation's result, with the caller's uid, pid
 * and method, to the MultiChipUnitePinBinder for the given context and returns that binder's code
 * unchanged.
 */
package com.ralvalor.multichip;

import android.content.Context;

/**
 * 进程内把芯片PIN码操作的结果交给统一PIN码处理
 */
public class InsideMultiChipUnitePinManager {
    private static InsideMultiChipUnitePinManager instance;

    public static synchronized InsideMultiChipUnitePinManager getInstance() {
        if (instance == null) {
            instance = new InsideMultiChipUnitePinManager();
        }
        return instance;
    }

    public int handlePinResult(Context context, String cardId, int role, byte[] pin, int ret, String method,
                               int callingUid, int callingPid, String inter) {
        return MultiChipUnitePinBinder.getInstance(context)
                .handlePinResult(cardId, role, pin, ret, method, callingUid, callingPid, inter);
    }
}
