/*
 * The first init registers lifecycle callbacks: one notes when the app comes to the foreground,
 * the other logs play_game with the seconds since then when it goes back, but only while automatic
 * events are on. setAutoEventEnable can switch logging at any time, and the callbacks stay
 * registered.
 */
package com.taptap.sdk.core.internal.event.playgame

import android.content.Context
import com.taptap.sdk.core.internal.event.TapEventLogger
import com.taptap.sdk.core.internal.event.TapEventType
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import org.json.JSONObject

/** Logs how long the game was in the foreground ("play_game"), while automatic events are on. */
object TapPlayGameDurationTracker {
    @Volatile
    private var autoEventEnable = false
    private var foregroundAt = 0L
    private var initialized = false

    @Synchronized
    fun initializeIfNotInitialized() {
        // Synchronized with the flag, so repeated calls register the callbacks once.
        if (initialized) return
        initialized = true
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(object : TapActivityLifecycleTracker.TapActivityLifecycleCallbacks {
            override fun onForeground(context: Context) {
                foregroundAt = System.currentTimeMillis()
            }

            override fun onBackground(context: Context) {
                // foregroundAt still zero means no foreground has been seen since registering, so
                // nothing is logged.
                if (!autoEventEnable || foregroundAt == 0L) return
                // Whole seconds, rounded down: 125400 ms gives 125.
                val duration = (System.currentTimeMillis() - foregroundAt) / 1000
                TapEventLogger.logEventInner(TapEventType.TRACK, "play_game", true, JSONObject().put("duration", duration))
            }
        })
    }

    fun setAutoEventEnable(enable: Boolean) {
        autoEventEnable = enable
    }
}
