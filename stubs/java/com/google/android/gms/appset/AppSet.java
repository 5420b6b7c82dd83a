// Stand-in for the App Set id (com.google.android.gms.appset): a random id made once per app install and kept in its preferences, app scope.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
