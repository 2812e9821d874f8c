/*
 * Holds one CCJniApi for the process, created on first request; clear drops it so the next request
 * builds a new one. Both methods are synchronized, so concurrent callers share the same instance.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;

/**
 * 缓存贴膜卡的JNI API
 */
public class CCCacheManager {
    private static CCCacheManager instance;
    private CCJniApi ccJniApi;

    public static synchronized CCCacheManager getInstance() {
        if (instance == null) {
            instance = new CCCacheManager();
        }
        return instance;
    }

    public synchronized CCJniApi getCCJniApi(Context context) {
        if (ccJniApi == null) {
            ccJniApi = new CCJniApi();
        }
        return ccJniApi;
    }

    public synchronized void clear() {
        ccJniApi = null;
    }
}
