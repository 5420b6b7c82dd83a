package com.ralsatec.global.utils;

import android.util.Log;

/** Logs a caught exception with its stack trace. */
public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static void printExceptionInfo(Throwable throwable) {
        Log.e("hgsdk", "exception", throwable);
    }
}
