package com.ralsatec.global.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The refunded orders of the account, listed on the fix-order page. */
public class FixOrderResult extends Result {
    public final List<FixOrderItemInfo> orders = new ArrayList<>();

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        orders.clear();
        JSONArray list = json.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            orders.add(FixOrderItemInfo.create(list.optJSONObject(i)));
        }
    }

    /** The orders in the form the page reads, each as the server sent it. */
    public JSONArray buildJson() {
        JSONArray array = new JSONArray();
        for (FixOrderItemInfo item : orders) {
            array.put(item.toJson());
        }
        return array;
    }
}
