/*
 * Counts the Application's started Activities so it can tell registered listeners when the app
 * enters or leaves the foreground. The tracker is hooked into the Application only on the first
 * registration.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.taptap.sdk.kit.internal.TapTapKit

/** Tells its listeners when the app comes to the foreground (first started Activity) and leaves it. */
object TapActivityLifecycleTracker {
    interface TapActivityLifecycleCallbacks {
        fun onForeground(context: Context) {}

        fun onBackground(context: Context) {}
    }

    private val listeners = mutableListOf<TapActivityLifecycleCallbacks>()
    /**
     * Moving from one Activity to another keeps the count above zero, because the new one starts
     * before the old one stops, so no background event fires.
     */
    private var started = 0
    private var registered = false

    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // The listeners are copied first, so one of them can unregister itself inside its own
            // callback.
            if (started++ == 0) listeners.toList().forEach { it.onForeground(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            if (--started == 0) listeners.toList().forEach { it.onBackground(activity) }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun registerActivityLifecycleCallbacks(callbacks: TapActivityLifecycleCallbacks) {
        if (!registered) {
            (TapTapKit.context as? Application)?.registerActivityLifecycleCallbacks(tracker)
            registered = true
        }
        // A listener added twice is called twice for each event.
        listeners.add(callbacks)
    }

    fun unregisterActivityLifecycleCallbacks(callbacks: TapActivityLifecycleCallbacks) {
        listeners.remove(callbacks)
    }
}
