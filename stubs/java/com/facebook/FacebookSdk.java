// Stand-in for the Facebook SDK (com.facebook): only the members this SDK calls. Login signs in the account that the setting (system property) standin.facebook.account names and reports a cancel when none is set; sharing is unavailable.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;
    private static String clientToken;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static void sdkInitialize(Context context) {
    }
}
