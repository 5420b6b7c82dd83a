package com.ralsatec.global.domain;

import org.json.JSONObject;

/**
 * Answer of the pay pre-check: model "0" keeps the SDK's own pay list, any other model opens the
 * outer web pay page at choicePayUrl.
 */
public class PayTypePreResult extends Result {
    public String model;
    public String choicePayUrl;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        model = json.optString("model", null);
        choicePayUrl = json.optString("choicePayUrl", "");
    }

    @Override
    public String toString() {
        return "PayTypePreResult{model=" + model + ", choicePayUrl=" + choicePayUrl + "}";
    }
}
