/*
 * Base ContentProvider of a chip process, used only through call. The method "GetJniApiBinder"
 * returns a bundle with ret 0 and, under "result", the subclass's list of chip bundles. Each
 * bundle holds a JniApiParam under "JniApiParam" and the live binder under "Binder". The
 * data-access methods are empty and return null or 0.
 */
package com.ralvalor.multichip.process;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.multichip.param.JniApiParam;

import java.util.ArrayList;

/**
 * 芯片进程的Provider: call("GetJniApiBinder")返回该类芯片的JNI API列表
 * {"ret": 0, "result": [{"JniApiParam": 卡号与芯片类型, "Binder": JNI API}]}
 */
public abstract class SupperProcessProvider extends ContentProvider {

    protected abstract ArrayList<Bundle> getJniApiBinders();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"GetJniApiBinder".equals(method)) {
            // ContentProvider's default call returns null, so any other method name gets no
            // bundle.
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        // ret is 0 even when the list is empty; an empty result means no card is present.
        result.putInt("ret", 0);
        result.putParcelableArrayList("result", getJniApiBinders());
        return result;
    }

    /**
     * 芯片有卡时, 把其卡号、芯片类型与JNI API加入列表
     */
    protected void addJniApiBinder(ArrayList<Bundle> list, SupperJniApiBinder binder) {
        // getJniApiParam may open the device; null means no card, so the binder is left out.
        JniApiParam param = binder.getJniApiParam();
        if (param != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("JniApiParam", param);
            // putBinder sends a live IBinder; JarMultiJniApiManager reads it back under the same
            // "Binder" key.
            bundle.putBinder("Binder", binder);
            list.add(bundle);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
