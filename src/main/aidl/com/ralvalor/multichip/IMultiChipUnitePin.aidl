package com.ralvalor.multichip;

import android.os.Bundle;

/**
 * 统一PIN码接口
 */
interface IMultiChipUnitePin {
    int handlePinResult(String cardId, int role, in byte[] pin, int jniRet, String transitionId, int callingUid, int callingPid, String inter);
    Bundle getPin(String cardId, int role);
    Bundle getUsn(String cardId);
}
