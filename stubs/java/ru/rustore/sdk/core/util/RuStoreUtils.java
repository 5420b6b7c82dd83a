// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.core.util;

import android.content.Context;

public final class RuStoreUtils {
    public static final RuStoreUtils INSTANCE = new RuStoreUtils();

    private RuStoreUtils() {
    }

    /** The stand-in has no RuStore app to find. */
    public boolean isRuStoreInstalled(Context context) {
        return false;
    }
}
