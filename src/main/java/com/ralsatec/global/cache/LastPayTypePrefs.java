/*
 * Typed get and put wrappers over one private SharedPreferences file, plus a paired load and save
 * of LastPayTypeInfo. Every call opens the store by the same name, so values written here can be
 * read by any other method here. Writes use apply(), which updates memory at once and writes to
 * disk in the background. A read straight after a put therefore sees the new value, but a crash
 * soon after may lose it.
 */
package com.ralsatec.global.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsatec.global.bean.LastPayTypeInfo;

/**
 * The SDK's small settings store: the last pay type and region, the pay-cancel tip dates, the
 * language and the share prompt flag.
 */
public class LastPayTypePrefs {
    private static final String NAME = "hg_sdk_settings";
    private static final String K_LAST_PAY_REGION = "last_pay_region";
    private static final String K_LAST_PAY_TYPE = "last_pay_type";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Returns null until a pay type has been saved. */
    public static LastPayTypeInfo loadLastPayType(Context context) {
        SharedPreferences sp = prefs(context);
        // The region key alone decides whether a pay type was saved, so a stored type without a
        // region still loads as null.
        if (!sp.contains(K_LAST_PAY_REGION)) {
            return null;
        }
        // If the type key is missing, the type falls back to -1 and the region to "".
        return new LastPayTypeInfo(sp.getString(K_LAST_PAY_REGION, ""), sp.getInt(K_LAST_PAY_TYPE, -1));
    }

    /** A null info keeps the pay type saved before. */
    public static void saveLastPayType(Context context, LastPayTypeInfo info) {
        if (info == null) {
            return;
        }
        // Both keys go into one editor, so the region and type are committed together and cannot
        // get out of step.
        prefs(context).edit().putString(K_LAST_PAY_REGION, info.getPayRegion())
                .putInt(K_LAST_PAY_TYPE, info.getPayType()).apply();
    }
}
