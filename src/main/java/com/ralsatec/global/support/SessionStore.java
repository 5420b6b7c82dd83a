/*
 * Reads stored identifiers from the SharedPreferences file named ultradata, where mode 0 is
 * MODE_PRIVATE. A missing n_device_id or t_session_id reads as an empty string, while a missing
 * t_c_session_id or t_u_session_id reads as "0".
 */
package com.ralsatec.global.support;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ultradata", 0);
    }

    public static String getDeviceId(Context context) {
        return getPrefs(context).getString("n_device_id", "");
    }

    public static String getCSessionId(Context context) {
        return getPrefs(context).getString("t_c_session_id", "0");
    }

    public static String getSessionId(Context context) {
        return getPrefs(context).getString("t_session_id", "");
    }

    public static String getUSessionId(Context context) {
        return getPrefs(context).getString("t_u_session_id", "0");
    }

}
