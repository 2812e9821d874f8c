package com.ralvalor.jar.forcallprovider;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in (not the vendor's code) for the provider-call library: the package that hosts the
 * chip providers is the app's own.
 */
public class ForCallProvider {

    public static String getCallPkg(Context context) {
        return context.getPackageName();
    }

    public static Uri getGetProxyProviderUri(Context context) {
        return Uri.parse("content://" + getCallPkg(context));
    }
}
