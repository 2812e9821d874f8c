/*
 * Returns whatever Uri ForCallProvider.getGetProxyProviderUri yields for the given context.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.net.Uri;

import com.ralvalor.jar.forcallprovider.ForCallProvider;

public class GetCallUri {
    public static Uri getUri(Context context){
        return ForCallProvider.getGetProxyProviderUri(context);
    }
}
