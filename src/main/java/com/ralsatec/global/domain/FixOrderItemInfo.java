package com.ralsatec.global.domain;

import org.json.JSONObject;

/** One refunded order that the player can pay again, as the fix-order page hands it back. */
public class FixOrderItemInfo {
    private final JSONObject json;

    private FixOrderItemInfo(JSONObject json) {
        this.json = json;
    }

    public static FixOrderItemInfo create(JSONObject json) {
        return new FixOrderItemInfo(json == null ? new JSONObject() : json);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getPropId() {
        return json.optString("propId");
    }

    public String getRefundOrderId() {
        return json.optString("refundOrderId");
    }

    public JSONObject toJson() {
        return json;
    }
}
