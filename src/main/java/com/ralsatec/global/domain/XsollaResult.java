package com.ralsatec.global.domain;

import org.json.JSONObject;

/** The Xsolla store page that the player pays on, and the order it pays. */
public class XsollaResult extends OrderResult {
    private String xsollaUrl;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        xsollaUrl = json.optString("xsollaUrl");
    }

    public String getXsollaUrl() {
        return xsollaUrl;
    }
}
