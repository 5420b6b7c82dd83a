// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;
    private final String errorDetailsString;

    public ErrorVo(int errorCode, String errorString, String errorDetailsString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.errorDetailsString = errorDetailsString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getErrorDetailsString() {
        return errorDetailsString;
    }
}
