package com.ralvalor.multichip;

import android.os.Bundle;

/**
 * 对外获取各类芯片信息的接口
 */
interface IGetMultiJniApi {
    List<Bundle> getMultiJniApi();
    Bundle callMethod(in Bundle bundle);
}
