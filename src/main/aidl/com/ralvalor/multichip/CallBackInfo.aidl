package com.ralvalor.multichip;

import android.os.Bundle;

/**
 * 请求芯片信息的应用实现此接口, 接收芯片信息
 */
interface CallBackInfo {
    void callBack(String latchTag, String name, in List<Bundle> bundles);
}
