/*
 * Bound service whose binder lets clients ask for the current login user. Each getLoginUser call
 * queries this app's user content provider, reads the first row's auth_data column and decodes
 * that JSON into a TapSDKUser. No user state is kept between calls.
 */
package com.taptap.payment.sdk.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class TapSDKService : Service() {
    companion object {
        const val TAG = "TapSDKService"
    }

    private val binder = object : ITapSDKBinder.Stub() {
        override fun getLoginUser(): TapSDKUser? {
            // The provider authority is this app's package name followed by .tap_user.provider.
            val userUri =
                Uri.parse("content://${this@TapSDKService.applicationContext.packageName}.tap_user.provider/current_user")
            val cursor = contentResolver.query(
                userUri,
                null,
                null,
                null,
                null
            )
            // use closes the cursor on every return path, including the early null return.
            cursor.use { c ->
                if (c == null) {
                    TapLogger.loge(TAG, "getLoginUser cursor is null")
                    return null
                }
                // Only the first row is read; an empty result returns null.
                if (c.moveToFirst()) {
                    val authDataIndex = c.getColumnIndex("auth_data")
                    if (authDataIndex < 0) {
                        return null
                    } else {
                        // Malformed JSON makes decodeFromString throw instead of returning null.
                        return Json.decodeFromString<TapSDKUser>(c.getString(authDataIndex))
                    }
                } else {
                    TapLogger.logd(
                        TAG,
                        "pid:" + Process.myPid() + ":Get TapLoginData No Records Found",
                    )
                    return null
                }
            }
        }
    }

    /**
     * Every bind gets the same binder instance.
     */
    override fun onBind(intent: Intent): ITapSDKBinder.Stub {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        TapLogger.logd(TAG, "pid:" + Process.myPid() + ":MockPayService stop successfully")
        Toast.makeText(applicationContext, "MockPayService disconnected", Toast.LENGTH_SHORT).show()
    }
}
