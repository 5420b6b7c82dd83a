package com.ralsatec.global.cache;

import android.content.Context;

/** Remembers when the player last answered the agreements. */
public final class ProtocolPrefs {
    private ProtocolPrefs() {
    }

    public static void saveProtocolTime(Context context, String time) {
        context.getSharedPreferences("hg_sdk_protocol", Context.MODE_PRIVATE).edit().putString("protocol_time", time).apply();
    }
}
