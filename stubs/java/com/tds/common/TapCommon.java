// Stand-in for the TapTap common SDK (not served on Maven Central here): only the member the pay code calls.
package com.tds.common;

public class TapCommon {
    private static boolean durationStatisticsEnabled = true;

    public static void setDurationStatisticsEnabled(boolean enabled) {
        durationStatisticsEnabled = enabled;
    }

    public static boolean isDurationStatisticsEnabled() {
        return durationStatisticsEnabled;
    }
}
