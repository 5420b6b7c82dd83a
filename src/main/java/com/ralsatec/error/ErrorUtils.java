/*
 * Writes a throwable's full stack trace to the log at warning level under the tag frameLib.error.
 */
package com.ralsatec.error;

import android.util.Log;

/**
 * Logs the framework's caught exceptions.
 */
public class ErrorUtils {
    private static final String TAG = "frameLib.error";

    public static void printExceptionInfo(Throwable throwable) {
        Log.w(TAG, Log.getStackTraceString(throwable));
    }
}
