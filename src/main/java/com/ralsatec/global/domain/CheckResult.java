package com.ralsatec.global.domain;

import org.json.JSONObject;

/** Answer of the registration check: status 0 means the third-party account is not registered. */
public class CheckResult extends Result {
    private int status;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        status = json.optInt("status");
    }

    public int getStatus() {
        return status;
    }
}
