// Stand-in for Play age signals (com.google.android.play.agesignals): no Play Store here, so every check fails as unavailable.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public interface AgeSignalsManager {
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
