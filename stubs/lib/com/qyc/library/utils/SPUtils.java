// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import com.qyc.library.BaseApp;

/** Values live in the "FIRST_KEY" preferences file, where the agreement flag is also read. */
public class SPUtils {
    private static SharedPreferences sp() {
        return BaseApp.getApp().getSharedPreferences("FIRST_KEY", Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    /** The default value's type decides which type is read. */
    public static Object get(String key, Object defaultValue) {
        SharedPreferences sp = sp();
        if (defaultValue instanceof Integer) return sp.getInt(key, (Integer) defaultValue);
        if (defaultValue instanceof Boolean) return sp.getBoolean(key, (Boolean) defaultValue);
        if (defaultValue instanceof Long) return sp.getLong(key, (Long) defaultValue);
        if (defaultValue instanceof Float) return sp.getFloat(key, (Float) defaultValue);
        return sp.getString(key, (String) defaultValue);
    }

    public static void clear() {
        sp().edit().clear().apply();
    }
}
