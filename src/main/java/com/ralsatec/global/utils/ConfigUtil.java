/*
 * Reads and writes the SDK's values in one private SharedPreferences file named by PREFS_NAME. The
 * generic read, write and remove helpers take raw keys. The named helpers build a key from a fixed
 * prefix plus a game id or suid, so each game keeps its own tourist suid, last login suid and LINE
 * token, and each suid its own display name. Every write uses commit, so the value is stored when
 * the call returns.
 */
package com.ralsatec.global.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings store (one SharedPreferences file): feature flags, the tourist suid and the
 * last login suid per game, display names per suid, the LINE token per game.
 */
public final class ConfigUtil {
    private static final String PREFS_NAME = "hg_sdk_config";
    /**
     * Each prefix ends with a dot and is followed by the game id or suid. For gameId g1 the
     * tourist entry is stored under hg.tourist.suid.g1, which getConfig can also find by its
     * prefix.
     */
    private static final String KEY_TOURIST_SUID = "hg.tourist.suid.";
    private static final String KEY_LOGIN_SUID = "hg.login.suid.";
    private static final String KEY_DISPLAY_NAME = "hg.display.name.";
    private static final String KEY_LINE_TOKEN = "hg.line.token.";

    private ConfigUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores a string; null removes the key. */
    public static boolean writeConfig2SharedPreferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes synchronously and returns whether the write reached storage, and this
        // method passes that result on.
        return editor.commit();
    }

    public static boolean writeConfig2SharedPreferences(Context context, String key, int value) {
        // A key that already holds a string then holds an int, and reading it back through the
        // String reader would throw ClassCastException.
        return prefs(context).edit().putInt(key, value).commit();
    }

    /** The stored string, or null. */
    public static String readConfigFromSharedPreferences(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static int readConfigFromSharedPreferences(Context context, String key, int defaultValue) {
        // defaultValue is used only when the key is absent.
        return prefs(context).getInt(key, defaultValue);
    }

    public static void removeConfigFromSharedPreferences(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /** All stored entries whose key starts with prefix. */
    public static Map<String, ?> getConfig(Context context, String prefix) {
        // Copies into a new map, so callers can change the result without touching the store. For
        // example, prefix hg.display.name. returns every saved display name, keyed by its full
        // key.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Forgets the tourist account of the game. */
    public static void clear(Context context, String gameId) {
        // Only the tourist suid is removed; the game's login suid and LINE token stay.
        removeConfigFromSharedPreferences(context, KEY_TOURIST_SUID + gameId);
    }

    /** The tourist suid of the game, or null. */
    public static String getSuid(Context context, String gameId) {
        return readConfigFromSharedPreferences(context, KEY_TOURIST_SUID + gameId);
    }

    public static void saveConfigInfo(Context context, String gameId, String suid) {
        // A null suid removes the entry instead of storing null.
        writeConfig2SharedPreferences(context, KEY_TOURIST_SUID + gameId, suid);
    }

    public static String getLoginSuid(Context context, String gameId) {
        return readConfigFromSharedPreferences(context, KEY_LOGIN_SUID + gameId);
    }

    public static void saveLoginSuid(Context context, String gameId, String suid) {
        writeConfig2SharedPreferences(context, KEY_LOGIN_SUID + gameId, suid);
    }

    public static void clearLoginSuid(Context context, String gameId) {
        removeConfigFromSharedPreferences(context, KEY_LOGIN_SUID + gameId);
    }

    public static String getThirdDisplayName(Context context, String suid) {
        return readConfigFromSharedPreferences(context, KEY_DISPLAY_NAME + suid);
    }

    public static void saveThirdDisplayName(Context context, String suid, String name) {
        writeConfig2SharedPreferences(context, KEY_DISPLAY_NAME + suid, name);
    }

    public static String getLineToken(Context context, String gameId) {
        return readConfigFromSharedPreferences(context, KEY_LINE_TOKEN + gameId);
    }

    public static void saveLineToken(Context context, String gameId, String token) {
        writeConfig2SharedPreferences(context, KEY_LINE_TOKEN + gameId, token);
    }

    public static void clearLineToken(Context context, String gameId) {
        removeConfigFromSharedPreferences(context, KEY_LINE_TOKEN + gameId);
    }

    /** An int meta-data value of the app's manifest, or 0. */
    public static int get_metaData_int(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Both a manifest without any meta-data and a missing name give 0, so a stored 0
            // cannot be told apart from an absent value.
            return info.metaData == null ? 0 : info.metaData.getInt(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
