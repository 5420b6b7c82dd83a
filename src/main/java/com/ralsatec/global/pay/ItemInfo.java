/*
 * Holds an item's code and name, read from JSON with missing keys defaulting to empty strings and
 * written back under the same keys.
 */
package com.ralsatec.global.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo {
    private String code;
    private String name;

    public void fromJson(JSONObject data) {
        if (data == null) {
            return;
        }

        code = data.optString("code", "");
        name = data.optString("name", "");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("name", name);
        return data;
    }
}
