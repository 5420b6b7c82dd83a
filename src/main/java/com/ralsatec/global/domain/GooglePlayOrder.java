package com.ralsatec.global.domain;

import org.json.JSONObject;

/** Answer of a Google Play notify: whether the server consumed the purchase itself. */
public class GooglePlayOrder extends Result {
    private boolean consumeByServer;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        consumeByServer = json.optBoolean("consumeByServer");
    }

    public boolean isConsumeByServer() {
        return consumeByServer;
    }
}
