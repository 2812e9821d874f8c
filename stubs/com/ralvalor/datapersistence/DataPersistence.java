package com.ralvalor.datapersistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Stand-in (not the vendor's code) for the data persistence library: byte values by key, kept in
 * the app's private storage.
 */
public class DataPersistence {
    private static DataPersistence instance;
    private final SharedPreferences store;

    private DataPersistence(Context context) {
        store = context.getSharedPreferences("datapersistence", Context.MODE_PRIVATE);
    }

    public static synchronized DataPersistence getInstance(Context context) {
        if (instance == null) {
            instance = new DataPersistence(context.getApplicationContext());
        }
        return instance;
    }

    /** The value of a key, or null. */
    public byte[] getData(String key) {
        String value = store.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    /** 0 when saved, else -1. */
    public int addData(String key, byte[] data) {
        return store.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit() ? 0 : -1;
    }

    /** 0 when deleted, else -1. */
    public int deleteData(String key) {
        return store.edit().remove(key).commit() ? 0 : -1;
    }
}
