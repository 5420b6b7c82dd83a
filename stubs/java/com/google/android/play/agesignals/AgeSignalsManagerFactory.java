// Stand-in for Play age signals (com.google.android.play.agesignals): no Play Store here, so every check fails as unavailable.
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return request -> Tasks.forException(new IllegalStateException("age signals unavailable: no Play Store (stand-in)"));
    }
}
