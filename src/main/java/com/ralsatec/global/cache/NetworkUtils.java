/*
 * Reads the active network from ConnectivityManager and reduces it to a code (1, 2 or 0) or to a
 * name. isConnected and getConnectionType query the manager separately. getNetworkName maps
 * getConnectionType's code to a fixed label.
 */
package com.ralsatec.global.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connection: type 1 is Wi-Fi, 2 mobile, 0 none or unknown. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static int getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is not connected, for example one still connecting, counts as
        // none.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Any other transport, such as Ethernet or VPN, also returns 0, the same as no network.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
    }

    public static String getNetworkName(Context context) {
        switch (getConnectionType(context)) {
            case 1:
                return "WIFI";
            case 2:
                return "MOBILE";
            default:
                return "NONE";
        }
    }
}
