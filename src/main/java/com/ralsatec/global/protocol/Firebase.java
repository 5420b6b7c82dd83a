package com.ralsatec.global.protocol;

import java.util.Map;

/**
 * What a push module hands to FirebaseUtil: a Holder over its messaging client, and the Listener
 * that FirebaseUtil attaches to it to track tokens and opened notifications.
 */
public interface Firebase {

    interface Listener {
        void onToken(String token, String errorMessage);

        void onMessageReceived(String from, Map<String, String> data, Object message);
    }

    interface Holder {
        String getToken();

        String lastError();

        boolean refreshToken();

        boolean setAutoInitEnabled(boolean enabled);

        void setListener(Listener listener);
    }
}
