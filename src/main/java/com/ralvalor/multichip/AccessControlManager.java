/*
 * Decides whether a caller may use a service method by checking every package that shares the
 * caller's uid with AccessControlJni; one passing package is enough. A lazily created,
 * process-wide instance keeps the application context and the checker.
 */
package com.ralvalor.multichip;

import android.content.Context;

import com.ralvalor.multichip.param.ErrorCode;

/**
 * 访问控制: 按调用者的包名检查其是否可使用服务
 */
public class AccessControlManager {
    private static AccessControlManager instance;
    private Context context;
    private AccessControlJni accessControlJni;

    private AccessControlManager(Context context) {
        // Keeping the application context rather than the passed component stops the singleton
        // from holding a Service or Activity alive.
        this.context = context.getApplicationContext();
        accessControlJni = new AccessControlJni(this.context);
    }

    public static synchronized AccessControlManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessControlManager(context);
        }
        return instance;
    }

    /**
     * @return 调用者的任一包名通过检查时返回OK, 否则返回RET_NO_POWER
     */
    public int checkByUidPid(int uid, int pid, String method) {
        // getPackagesForUid gives null for an unknown uid and several names for a shared uid; null
        // or no passing name ends in RET_NO_POWER.
        String[] pkgList = context.getPackageManager().getPackagesForUid(uid);
        if (pkgList != null) {
            for (String pkg : pkgList) {
                if (accessControlJni.checkByPkgName(pkg, method) == AccessControlJni.OK) {
                    return AccessControlJni.OK;
                }
            }
        }
        return ErrorCode.RET_NO_POWER;
    }
}
