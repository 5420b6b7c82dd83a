package com.ralsatec.global.bean;

import com.ralsatec.global.domain.Result;

import org.json.JSONObject;

/** Answer of the age-verify check: stat 0 lets the player on, otherwise tipMessage and link are shown. */
public class GpAgeSignalBean extends Result {
    private int stat;
    private String link;
    private String tipMessage;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        stat = json.optInt("stat");
        link = json.optString("link");
        tipMessage = json.optString("tipMessage");
    }

    public int getStat() {
        return stat;
    }

    public String getLink() {
        return link;
    }

    public String getTipMessage() {
        return tipMessage;
    }
}
