/*
 * Stores and returns a single unified id, handling each started intent in turn on the
 * IntentService worker thread. The intent's "cmd" extra picks the branch. The set command caches
 * the id in a field and writes it to a private SharedPreferences file. The get command answers
 * from the field or, when that is empty, from the preferences. Both branches reply through an
 * optional ResultReceiver extra under the same result code. Before an intent is queued, onStart
 * and onStartCommand promote the service to the foreground when the intent has extras and its
 * command is not set, and getNewSetIdIntent builds the intent for the set command.
 */
package com.taptap.sdk.gid.service

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger

@Keep
class TapGidIntentService : IntentService("TapGidIntentService") {

    /**
     * Holds the last id set or loaded, but only for this service instance; a new instance starts
     * with null, so its first get reads from the preferences file.
     */
    private var savedUnifiedId: String? = null

    // Every command except "set" is run as a foreground service
    private fun runAsForeground(intent: Intent?) {
        // Intents without extras are never promoted, and neither are set commands, so a set intent
        // from getNewSetIdIntent runs as an ordinary started service.
        if (intent?.extras != null && intent.extras?.getString("cmd") != SET_UNIFIED_ID_CMD) {
            // NotificationChannel and the channel-taking builder exist only from API 26, so older
            // versions use the builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
                )
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(notificationChannel)
                val notification = Notification.Builder(this, CHANNEL_ID)
                    .build()
                // On API 26 and later a failing startForeground is printed and swallowed, so the
                // intent is still queued and handled.
                try {
                    startForeground(NOTIFICATION_ID, notification)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val notification = Notification.Builder(this)
                    .build()
                startForeground(NOTIFICATION_ID, notification)
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun onHandleIntent(intent: Intent?) {
        // The preferences file is opened for every intent, including ones without extras and
        // unknown commands.
        val sharedPreferences =
            getSharedPreferences(GID_SHARE_PREFERENCE, Context.MODE_PRIVATE)
        if (intent != null && intent.extras != null) {
            val cmd = intent.extras!!.getString("cmd")
            if (cmd != null) {
                TapLogger.logd(TAG, "onHandleIntent cmd $cmd")
                when (cmd) {
                    SET_UNIFIED_ID_CMD -> {
                        val unifiedId = intent.extras!!.getString("unified_id")
                        val receiver: ResultReceiver? = intent.getParcelableExtra("receiver")
                        // This string is only logged and never sent back to the receiver.
                        var result: String = "set id success:"
                        // A null or empty id leaves both the cached field and the stored
                        // preference unchanged.
                        if (unifiedId != null && unifiedId.isNotEmpty()) {
                            savedUnifiedId = unifiedId
                            val editor: SharedPreferences.Editor = sharedPreferences.edit()
                            editor.putString(UNIFIED_ID_SAVED_PARAM, unifiedId)
                            // commit writes synchronously, so the value is on disk before the
                            // receiver is notified; on this worker thread it blocks only the
                            // intent queue.
                            editor.commit()
                            result += savedUnifiedId
                        } else {
                            result = "set empty str!"
                        }
                        TapLogger.logd(TAG, result)
                        val bundle = Bundle()
                        // The reply carries the requested id even when it was empty or null and
                        // nothing was stored, so the bundle alone does not show whether the set
                        // took effect.
                        bundle.putString(UNIFIED_ID_RESULT_PARAM, unifiedId)
                        // Set replies reuse the get result code, so a receiver can tell them apart
                        // only by what it asked for.
                        receiver?.send(MSG_GET_UNIFIED_ID, bundle)
                    }
                    GET_UNIFIED_ID_CMD -> {
                        val receiver: ResultReceiver? = intent.getParcelableExtra("receiver")
                        // Example: on a fresh instance the field is null, so the stored id is
                        // read, cached and returned, and later gets in the same instance skip the
                        // read; if nothing was ever stored, the default "" is returned and cached.
                        val unifiedGid: String? = if (!TextUtils.isEmpty(
                                savedUnifiedId
                            )
                        ) {
                            savedUnifiedId
                        } else {
                            savedUnifiedId = sharedPreferences.getString(
                                UNIFIED_ID_SAVED_PARAM,
                                ""
                            )
                            savedUnifiedId
                        }
                        val bundle = Bundle()
                        bundle.putString(UNIFIED_ID_RESULT_PARAM, unifiedGid)
                        TapLogger.logd(TAG, "get unified id success:$unifiedGid")
                        receiver?.send(MSG_GET_UNIFIED_ID, bundle)
                    }
                    else -> {
                        // Unknown commands send no reply, so a waiting receiver is never called.
                        TapLogger.logd(TAG, "unSupported cmd type")
                    }
                }
            }
        }
    }

    override fun onStart(intent: Intent?, startId: Int) {
        runAsForeground(intent!!)
        super.onStart(intent, startId)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // IntentService's onStartCommand delivers through onStart, so runAsForeground runs twice
        // per start; calling startForeground again with the same id updates that one notification.
        runAsForeground(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        const val TAG = "TapGidIntentService"
        private const val GID_SHARE_PREFERENCE = "gid_share_preference"

        private const val CHANNEL_ID = "TapTapGid"
        private const val CHANNEL_NAME = "TapDB"
        /**
         * Every promotion uses this one id, so repeated calls replace the same notification rather
         * than adding new ones.
         */
        private const val NOTIFICATION_ID = 10020
        const val SET_UNIFIED_ID_CMD = "setUnifiedGid"
        const val GET_UNIFIED_ID_CMD = "getUnifiedGid"
        const val UNIFIED_ID_SAVED_PARAM = "unified_gid_saved_param"
        const val UNIFIED_ID_RESULT_PARAM = "unified_gid_result_param"

        const val MSG_GET_UNIFIED_ID = 100000

        @JvmStatic
        fun getNewSetIdIntent(context: Context?, id: String?): Intent? {
            // Returns null for a null context or a null or empty id, so callers must check; no
            // receiver extra is added, so the set reply from this intent goes nowhere.
            return if (context != null && !id.isNullOrEmpty()) {
                val intent: Intent = Intent(
                    context,
                    TapGidIntentService::class.java
                )
                val bundle = Bundle()
                bundle.putString("cmd", SET_UNIFIED_ID_CMD)
                bundle.putString("unified_id", id)
                intent.putExtras(bundle)
                intent
            } else {
                null
            }
        }
    }
}
