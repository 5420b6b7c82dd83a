package com.ralsatec.global.bean;

import android.os.Handler;
import android.os.Looper;

/**
 * Tracks one share that opens another app's UI. Some share UIs never call back; when the user comes
 * back to the game after the share was launched (a pause, then a resume) and no callback has come
 * within a short wait, the share counts as done and INotify.send reports it. A callback that comes
 * after that is intercepted, so the listener hears one outcome per share.
 */
public class ShareStatusBean {
    /** The wait after the return to the game before the share counts as done. */
    private static final long RESUME_TIMEOUT_MS = 1000L;

    public interface INotify {
        void send();
    }

    /** Set by the caller once the share call has been made. */
    public boolean callShareMethod;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private INotify notify;
    private boolean paused;
    private boolean delivered;
    private boolean timedOut;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!delivered && notify != null) {
                timedOut = true;
                delivered = true;
                notify.send();
            }
        }
    };

    /** Begins tracking a new share; any wait of the previous one is dropped. */
    public void start(INotify notify) {
        handler.removeCallbacks(timeout);
        this.notify = notify;
        callShareMethod = false;
        paused = false;
        delivered = false;
        timedOut = false;
    }

    /** True when the wait has already reported this share, so the late callback must be dropped. */
    public boolean interceptOriginCallback() {
        return timedOut;
    }

    /** The share's own callback has come: it is the outcome, and the wait is dropped. */
    public void signalCallback() {
        delivered = true;
        handler.removeCallbacks(timeout);
    }

    public void onPause() {
        if (callShareMethod && !delivered) {
            paused = true;
        }
    }

    public void onResume() {
        if (paused && !delivered) {
            paused = false;
            handler.postDelayed(timeout, RESUME_TIMEOUT_MS);
        }
    }
}
