package com.ralsatec.global.domain;

import org.json.JSONObject;

/** Answer that carries the address of a web login page. */
public class WebLoginResult extends Result {
    private String loginUrl;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        loginUrl = json.optString("loginUrl");
    }

    public String getLoginUrl() {
        return loginUrl;
    }
}
