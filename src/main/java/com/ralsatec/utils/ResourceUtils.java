package com.ralsatec.utils;

import android.content.Context;

import com.ralsatec.global.cache.ResourceHelper;

/**
 * By-name resource lookups of the com.ralsatec layer; the same lookups as ResourceHelper.
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return ResourceHelper.getLayoutId(context, name);
    }

    public static int getId(Context context, String name) {
        return ResourceHelper.getIdId(context, name);
    }

    public static String getString(Context context, String name) {
        return ResourceHelper.getStringValue(context, name);
    }
}
