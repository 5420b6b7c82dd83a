// Stand-in for the vendor library's logger that TaskQueueSynchronizer (com.evrobex) uses: only the member it calls, to Android's log.
package com.flatten.hierarchy.log;

import android.util.Log;

public class Logger {
    public static void verbose(String message) {
        Log.v("Logger", message);
    }
}
