// Stand-in for the AppCoins (Aptoide) billing client, here under com.flatten.hierarchy: only the members this SDK calls. No wallet app here, so billing is unavailable and nothing is owned.
package com.flatten.hierarchy.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase read from its JSON: orderId, productId, purchaseToken, developerPayload (the SDK order number). */
public final class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getSku() {
        return json.optString("productId", null);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getHgOrderNum() {
        return json.optString("developerPayload", null);
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
