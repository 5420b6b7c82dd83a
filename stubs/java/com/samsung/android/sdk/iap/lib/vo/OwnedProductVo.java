// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;

public class OwnedProductVo extends BaseVo {
    public OwnedProductVo(String jsonString) throws JSONException {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId", null);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId", null);
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam", null);
    }
}
