// Stand-in for Play age signals (com.google.android.play.agesignals): no Play Store here, so every check fails as unavailable.
package com.google.android.play.agesignals;

import java.util.Date;

public final class AgeSignalsResult {
    private final Integer userStatus;
    private final Integer ageLower;
    private final Integer ageUpper;
    private final Date mostRecentApprovalDate;
    private final String installId;

    public AgeSignalsResult(Integer userStatus, Integer ageLower, Integer ageUpper, Date mostRecentApprovalDate, String installId) {
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.mostRecentApprovalDate = mostRecentApprovalDate;
        this.installId = installId;
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }

    public Date mostRecentApprovalDate() {
        return mostRecentApprovalDate;
    }

    public String installId() {
        return installId;
    }
}
