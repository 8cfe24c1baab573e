// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.log;

import android.util.Log;

public class HHLog {
    private static final String TAG = "HHLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
