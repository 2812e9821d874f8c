/*
 * Stores two per-card integers in separate private SharedPreferences files: remaining PIN retries
 * keyed by card ID plus role, and a chip type keyed by card ID alone. Each setter writes the same
 * file and key that its getter reads, and both getters return -1 when nothing has been saved.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private final static String FILE_NAME_MAX_PIN_TRY_COUNT = "maxpintrycount";


    /**
     * 设置密码剩余重试次数
     *
     * @param context   上下文
     * @param cardId    卡片ID
     * @param role      人员角色
     * @param tryCount  重试次数
     * @return  true:成功 false:失败
     */
    public static boolean setPinTryCount(Context context, String cardId, int role, int tryCount) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_MAX_PIN_TRY_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key is cardId with the role's digits appended, e.g. card "A1" with role 2 gives
        // "A12".
        editor.putInt(cardId + role, tryCount);
        // commit writes synchronously and reports whether the write succeeded, which becomes this
        // method's result.
        return editor.commit();
    }

    /**
     * 获取密码剩余重试次数
     *
     * @param context   上下文
     * @param cardId    卡片ID
     * @param role      人员角色
     * @return 密码剩余重试次数，未保存时返回-1
     */
    public static int getPinTryCount(Context context, String cardId, int role) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_MAX_PIN_TRY_COUNT, Context.MODE_PRIVATE);
        return sp.getInt(cardId + role,-1);
    }




    private static final String FILE_NAME_CARDID_TYPE = "cardid_type";

    public static void saveCardIdAndType(Context context, String cardId, int cardChipType) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(cardId,cardChipType);
        // apply writes in the background and reports nothing, so callers get no success result
        // here.
        edit.apply();
    }
    public static int getCardType(Context context, String cardId){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        return sp.getInt(cardId,-1);
    }

}
