package com.belnovel.common;

import android.util.Log;

/**
 * Logging for the Belnovel mobile code, written to logcat under one tag.
 */
public class BelnovelLog {

    private static final String TAG = "BelnovelMobile";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        // getMessage may be null; String.valueOf then logs the text "null", and the stack trace is
        // still attached.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
