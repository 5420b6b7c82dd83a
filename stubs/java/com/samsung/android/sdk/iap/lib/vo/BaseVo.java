// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** An item read from its JSON: mItemId, mType, mConsumableYN. */
public class BaseVo {
    protected final JSONObject json;
    private final String jsonString;

    public BaseVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getItemId() {
        return json.optString("mItemId", null);
    }

    public String getType() {
        return json.optString("mType", null);
    }

    public boolean getIsConsumable() {
        return "Y".equals(json.optString("mConsumableYN"));
    }

    public String getJsonString() {
        return jsonString;
    }
}
