/*
 * Loads the native accesscontrol library at class initialization and exposes a native check of a
 * caller package name and a security token that returns an int code.
 */
package com.ralvalor.multichip;

import android.content.Context;

/**
 * 访问控制模块
 */
public class AccessControlJni {
    
    public static final int OK = 0;
    public static final int CAN_NOT_USE = -101;
    private Context context;
    static {
        try {
            System.loadLibrary("accesscontrol");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 按调用者包名检查访问权限
     */
    public native int checkByPkgName(String callerPkgName, String securityToken);
    
    public AccessControlJni(Context context) {
        this.context = context;
    }

}
