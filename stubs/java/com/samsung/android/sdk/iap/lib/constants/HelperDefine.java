// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.constants;

public final class HelperDefine {
    public static final int IAP_ERROR_INITIALIZATION = -1000;

    private HelperDefine() {
    }

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST, OPERATION_MODE_TEST_FAILURE
    }
}
