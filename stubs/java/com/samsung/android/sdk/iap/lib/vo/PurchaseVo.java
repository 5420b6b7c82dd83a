// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) throws JSONException {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId", null);
    }

    public String getOrderId() {
        return json.optString("mOrderId", null);
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam", null);
    }
}
