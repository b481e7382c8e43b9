/*
 * Wraps one private SharedPreferences file named after the package, opened by init; every read and
 * write goes through it, so init must run first. Writes use commit, which saves synchronously.
 */
package com.ixlalor.rsong;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the SharedPref
 */

public class AppSharedPref {

    private AppSharedPref(){}
    private static SharedPreferences mSharedPref;

    public static final String CURRENT_USERID = "CURRENT_USERID";

    /**
     * Only the first call opens the file; later calls ignore their context.
     */
    public static void init(Context context) {
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    public static void write(String key, String value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    public static boolean read(String key, boolean defValue) {
        return mSharedPref.getBoolean(key, defValue);
    }

    public static void write(String key, boolean value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public static Integer read(String key, int defValue) {
        return mSharedPref.getInt(key, defValue);
    }

    /**
     * The Integer is unboxed, so a null value throws NullPointerException; Float writes behave the
     * same.
     */
    public static void write(String key, Integer value) {
        mSharedPref.edit().putInt(key, value).commit();
    }

    public static Float read(String key, Float defValue) {
        return mSharedPref.getFloat(key, defValue);
    }

    public static void write(String key, Float value) {
        mSharedPref.edit().putFloat(key, value).commit();
    }
}
