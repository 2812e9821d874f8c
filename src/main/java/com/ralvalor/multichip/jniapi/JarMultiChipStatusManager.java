/*
 * Lazily created singleton that announces a chip status change as an ACTION_CARD_STATUS broadcast
 * carrying the card id, chip type and status.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.content.Intent;

/**
 * 广播芯片状态的变化
 */
public class JarMultiChipStatusManager {
    public static final String ACTION_CARD_STATUS = "com.ralvalor.multichip.action.CARD_STATUS";
    private static JarMultiChipStatusManager instance;

    public static synchronized JarMultiChipStatusManager getInstance() {
        if (instance == null) {
            instance = new JarMultiChipStatusManager();
        }
        return instance;
    }

    public void sendCardStatus(Context context, String cardId, int chipType, int status) {
        Intent intent = new Intent(ACTION_CARD_STATUS);
        // Receivers read the extras by these exact names: "cardId", "chipType" and "status".
        intent.putExtra("cardId", cardId);
        intent.putExtra("chipType", chipType);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
}
