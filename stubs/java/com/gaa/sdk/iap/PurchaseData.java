// Stand-in for ONE store IAP (com.gaa.sdk.iap): only the members this SDK calls. No ONE store service here, so every call answers "service unavailable" and nothing is owned.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase read from its JSON: orderId, productId, purchaseToken, developerPayload. */
public final class PurchaseData {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseData(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
