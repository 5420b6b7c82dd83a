// Stand-in for the LINE SDK (com.linecorp.linesdk): only the members this SDK calls. Login signs in the account that the setting (system property) standin.line.account names and reports a cancel when none is set.
package com.linecorp.linesdk;

public final class LineApiError {
    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
