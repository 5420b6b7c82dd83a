/*
 * Saves and reads back the device gid through three channels: the app's private SharedPreferences,
 * a file in a taptap_gid folder at the external storage root, and an intent handed to
 * TapGidIntentService together with a result receiver. The save methods skip an empty id or a null
 * context and swallow failures, so callers get no signal of success. File access is gated by
 * FileUtil's permission check. The preference and file reads return null when nothing is stored or
 * access is refused.
 */
package com.taptap.sdk.gid.internal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.ResultReceiver
import android.text.TextUtils

import com.taptap.sdk.gid.internal.util.TapOpenlogHelper
import com.taptap.sdk.gid.service.TapGidIntentService
import com.taptap.sdk.kit.internal.TapLogger

import java.io.File
import java.io.IOException

object GidStorage {

    /**
     * Resolved once, when the object is first used, from the external storage root.
     */
    private val SAVE_GID_FILE_PATH =
        Environment.getExternalStorageDirectory().toString() + "/taptap_gid"
    private const val TAP_GID_SHARE_PREFERENCE = "tap_gid_share_preference"
    private const val TAP_DEVICE_ID_SAVED_PARAM = "taptap_device_id_saved_param"
    private const val SAVE_GID_FILE_NAME = "taptapgid.tmp"

    fun saveTapGidIntentService(context: Context?, deviceId: String?) {
        if (!TextUtils.isEmpty(deviceId) && context != null) {
            runCatching {
                val intent = TapGidIntentService.getNewSetIdIntent(context, deviceId)
                if (intent != null) {
                    // Callbacks are posted on the main thread, and the reply is only logged and
                    // reported, not stored.
                    val resultReceiver: ResultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                            super.onReceiveResult(resultCode, resultData)
                            TapOpenlogHelper.reportTechnicalLog(
                                "save_taptap_gid_callback",
                                mapOf("resultCode" to resultCode.toString(), "resultData" to resultData.getString("unified_gid_result_param"))
                            )
                            TapLogger.logd(
                                "TapGidIntentService",
                                "resultCode = $resultCode, resultData = ${resultData.getString("unified_gid_result_param")}"
                            )
                        }
                    }
                    // The receiver is attached only when an intent was built.
                    intent.putExtra("receiver", receiverForSending(resultReceiver))
                }
                context.startService(intent)
            }
        }
    }

    fun saveSpGid(context: Context?, deviceId: String?) {
        if (TextUtils.isEmpty(deviceId) || context == null) return
        try {
            val sp = context.getSharedPreferences(TAP_GID_SHARE_PREFERENCE, Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(TAP_DEVICE_ID_SAVED_PARAM, deviceId)
            // commit writes synchronously, so the value is on disk when this returns.
            editor.commit()
        } catch (_: Exception) {
        }
    }

    fun getSpGid(context: Context?): String? {
        if (context == null) return null
        val sp = context.getSharedPreferences(TAP_GID_SHARE_PREFERENCE, Context.MODE_PRIVATE)
        // Returns null when no gid was ever saved with saveSpGid.
        return sp.getString(TAP_DEVICE_ID_SAVED_PARAM, null)
    }

    fun saveSDCardGid(context: Context?, deviceId: String?) {
        if (TextUtils.isEmpty(deviceId) || context == null) return
        try {
            if (FileUtil.hasReadWritePermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                val file = File(SAVE_GID_FILE_PATH)
                // The folder must exist before the file can be written; mkdirs creates it when it
                // is absent.
                if (file.exists() || file.mkdirs()) {
                    // Kotlin encodes with UTF-8 here, which matches the decoding in getSDCardGid.
                    val data = deviceId!!.toByteArray()
                    FileUtil.createFile(data, "$SAVE_GID_FILE_PATH/$SAVE_GID_FILE_NAME")
                }
            }
        } catch (_: Exception) {
        }
    }

    fun getSDCardGid(context: Context?): String? {
        if (context == null) return null
        return try {
            if (FileUtil.hasReadWritePermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                // A missing file surfaces as FileNotFoundException from returnFileByte and ends as
                // null below; other exception types are not caught here.
                String(FileUtil.returnFileByte("$SAVE_GID_FILE_PATH/$SAVE_GID_FILE_NAME"))
            } else {
                null
            }
        } catch (exception: IOException) {
            null
        }
    }

    /**
     * Round-trips the receiver through a Parcel so that the copy sent out is a plain
     * ResultReceiver holding only the binder. The receiving process can unparcel it without the
     * anonymous subclass, and results it sends still reach the original's onReceiveResult.
     */
    private fun receiverForSending(actualReceiver: ResultReceiver): ResultReceiver {
        val parcel = Parcel.obtain()
        actualReceiver.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val receiver = ResultReceiver.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        return receiver
    }
}
