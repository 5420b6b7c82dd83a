// Stand-in for the TapTap common services switch (com.tds.common): only the member this SDK calls.
// No TapTap common services run here; the switch is only kept.
package com.tds.common;

public final class TapCommon {
    private static boolean durationStatisticsEnabled = true;

    private TapCommon() {
    }

    public static void setDurationStatisticsEnabled(boolean enabled) {
        durationStatisticsEnabled = enabled;
    }

    public static boolean isDurationStatisticsEnabled() {
        return durationStatisticsEnabled;
    }
}
