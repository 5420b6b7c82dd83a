// Stand-in for the TapTap common services switch (com.tds.common): only the member this SDK calls.
// No TapTap common services (and so no duration statistics) run here, so the switch has nothing to turn.
package com.tds.common;

public final class TapCommon {
    private TapCommon() {
    }

    public static void setDurationStatisticsEnabled(boolean enabled) {
    }
}
