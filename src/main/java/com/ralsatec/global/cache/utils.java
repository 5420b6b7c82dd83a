/*
 * Chooses the folder for the SDK's cache files and returns its absolute path.
 */
package com.ralsatec.global.cache;

import android.content.Context;

import java.io.File;

/** Where the SDK keeps its cache files. */
public final class utils {
    private utils() {
    }

    public static String getCacheDirPath(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is not available, so internal cache
        // is the fallback.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }
}
