// Stand-in for the LINE SDK (com.linecorp.linesdk): only the members this SDK calls. Login signs in the account that the setting (system property) standin.line.account names and reports a cancel when none is set.
package com.linecorp.linesdk;

public final class LineProfile {
    private final String userId;
    private final String displayName;

    public LineProfile(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
