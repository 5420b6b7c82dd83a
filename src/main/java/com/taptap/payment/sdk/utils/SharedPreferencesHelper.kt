/*
 * Reads and writes single typed values in one private preferences file named by SAVE_FILE. Every
 * call looks the preferences up again by name and, for writes, opens a fresh editor for one key.
 * Plain put methods commit and return success, while the WithApplying variants apply and return
 * nothing. Readers return the given default when the key is absent.
 */
package com.taptap.payment.sdk.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesHelper {

    const val SAVE_FILE = "tap_payment_settings_prefs.xml"

    /**
     * Each helper calls this anew, so no preferences object is held in this class.
     */
    private fun getDefaultSP(context: Context): SharedPreferences {
        return context.getSharedPreferences(SAVE_FILE, Context.MODE_PRIVATE)
    }

    private fun getDefaultSPEditor(context: Context): SharedPreferences.Editor {
        return getDefaultSP(context).edit()
    }

    @JvmStatic
    fun getBoolean(context: Context, key: String?, def: Boolean): Boolean {
        return getDefaultSP(context).getBoolean(key, def)
    }

    @JvmStatic
    fun getInt(context: Context, key: String?, def: Int): Int {
        return getDefaultSP(context).getInt(key, def)
    }

    @JvmStatic
    fun getLong(context: Context, key: String?, def: Long): Long {
        return getDefaultSP(context).getLong(key, def)
    }

    @JvmStatic
    fun getString(context: Context, key: String?, def: String?): String? {
        return getDefaultSP(context).getString(key, def)
    }

    @JvmStatic
    fun putBoolean(context: Context, key: String?, value: Boolean): Boolean {
        // Commit writes to disk on the calling thread. This returns the result that commit
        // reports.
        return getDefaultSPEditor(context).putBoolean(key, value).commit()
    }

    @JvmStatic
    fun putBooleanWithApplying(context: Context, key: String?, value: Boolean) {
        // Apply updates the in-memory values at once and writes to disk in the background, so no
        // success flag is available.
        getDefaultSPEditor(context).putBoolean(key, value).apply()
    }

    @JvmStatic
    fun putInt(context: Context, key: String?, value: Int): Boolean {
        // Like putBoolean, this blocks the caller until the write finishes, which matters if it is
        // called on the main thread.
        return getDefaultSPEditor(context).putInt(key, value).commit()
    }

    @JvmStatic
    fun putLong(context: Context, key: String?, value: Long): Boolean {
        return getDefaultSPEditor(context).putLong(key, value).commit()
    }

    @JvmStatic
    fun putString(context: Context, key: String?, value: String?): Boolean {
        return getDefaultSPEditor(context).putString(key, value).commit()
    }

    @JvmStatic
    fun putStringWithApplying(context: Context, key: String?, value: String?) {
        // Same as putString but asynchronous, and goes through getDefaultSP directly; the effect
        // matches getDefaultSPEditor.
        getDefaultSP(context).edit().putString(key, value).apply()
    }
}
