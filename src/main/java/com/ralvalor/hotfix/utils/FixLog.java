/*
 * Writes to Android Log under one tag and checks Constants.isDebug on each call, so turning it off
 * silences output at once.
 */
package com.ralvalor.hotfix.utils;

import android.util.Log;

public class FixLog {

    private static final String TAG = "HotFix";

    public static void i(String msg) {
        if (Constants.isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (Constants.isDebug) {
            Log.e(TAG, msg);
        }
    }

}
