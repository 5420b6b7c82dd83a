/*
 * A single lifecycle listener that remembers the most recently created or resumed Activity. The
 * app registers it once through register(). After that, getTopActivity returns that Activity, or
 * null if it was destroyed or collected. Because the reference is weak, holding it does not keep a
 * finished Activity alive.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** Tracks the resumed Activity of the app, for work that needs a window (token expiry, prompts). */
public final class TopActivityHolder implements Application.ActivityLifecycleCallbacks {
    private static final TopActivityHolder INSTANCE = new TopActivityHolder();
    /**
     * The last Application registered with, so calling register again for the same app does not
     * add the callback twice.
     */
    private static Application registeredWith;

    /**
     * Starts empty, so getTopActivity returns null until an Activity is created or resumed.
     */
    private WeakReference<Activity> top = new WeakReference<>(null);

    private TopActivityHolder() {
    }

    public static TopActivityHolder getInstance() {
        return INSTANCE;
    }

    public static synchronized void register(Application application) {
        if (registeredWith != application) {
            application.registerActivityLifecycleCallbacks(INSTANCE);
            registeredWith = application;
        }
    }

    public Activity getTopActivity() {
        return top.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Recording on create as well as on resume gives callers an Activity even before the first
        // onResume.
        top = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        top = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The slot is cleared only if the destroyed Activity is the tracked one. Destroying a
        // background Activity leaves the current top in place.
        if (top.get() == activity) {
            top = new WeakReference<>(null);
        }
    }
}
