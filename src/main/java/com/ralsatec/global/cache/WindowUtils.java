/*
 * Static helpers that put a page's window into full-screen or immersive mode. Each helper changes
 * only the window it is given.
 */
package com.ralsatec.global.cache;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Full-screen and immersive window modes of the SDK's pages. */
public final class WindowUtils {
    private WindowUtils() {
    }

    public static void setFullScreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setImmersiveMode(Window window) {
        // These flags hide the status and navigation bars and lay content out behind them. With
        // IMMERSIVE_STICKY, a swipe shows the bars only for a moment before they hide again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
