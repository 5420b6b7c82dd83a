/*
 * Holds the agreement items (type, text, required flag, URLs) that a response asks the user to
 * accept, plus a shown flag and an access token. Items come from one of two methods, and both go
 * through getProtocolItems. The static parseJson(JSONArray) builds a fresh result from a bare
 * array. The instance parseJson(JSONObject) reads Result's fields and then the "agr" array.
 * isShown and accessToken are never parsed and change only through their setters. showProtocol and
 * showRegisterProtocol use these fields to decide whether the items are displayed.
 */
package com.ralsatec.global.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolResult extends Result {
    private boolean isShown;

    private List<ProtocolItem> protocolItems;
    private String accessToken;

    public static class ProtocolItem {
        /**
         * 1 marks the item as required (see isRequire); any other value, including the default 0,
         * means optional.
         */
        private int require;
        private String text;
        private String type;
        /**
         * Null when the item has no "agrUrls" array.
         */
        private List<String> agrUrls;

        public ProtocolItem(String type, int require, String text, List<String> agrUrls) {
            this.type = type;
            this.require = require;
            this.text = text;
            this.agrUrls = agrUrls;
        }

        public List<String> getAgrUrls() {
            return agrUrls;
        }

        public int getRequire() {
            return require;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public boolean isRequire() {
            return require == 1;
        }

        public void setAgrUrls(List<String> agrUrls) {
            this.agrUrls = agrUrls;
        }

        public void setRequire(int require) {
            this.require = require;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public ProtocolResult() {
    }

    public ProtocolResult(List<ProtocolItem> protocolItems) {
        this.protocolItems = protocolItems;
    }

    public static ProtocolResult parseJson(JSONArray protocolJsonArray) {
        List<ProtocolItem> protocolItems = getProtocolItems(protocolJsonArray);
        return new ProtocolResult(protocolItems);
    }

    /**
     * Returns null for a null array and an empty list for an empty array. It also returns null if
     * any element fails getJSONObject or any URL fails getString, so one bad entry discards the
     * whole list. Example: for an array whose first element is a plain string, the result is null
     * even if later elements are valid objects.
     */
    public static List<ProtocolItem> getProtocolItems(JSONArray protocolJsonArray) {
        List<ProtocolItem> protocolItems = null;
        if (protocolJsonArray != null) {
            try {
                protocolItems = new ArrayList<>();
                for (int index = 0; index < protocolJsonArray.length(); index++) {
                    JSONObject protocolItemObj = protocolJsonArray.getJSONObject(index);
                    JSONArray agrUrlsArray = protocolItemObj.optJSONArray("agrUrls");
                    List<String> agrUrls = null;
                    if (agrUrlsArray != null) {
                        agrUrls = new ArrayList<>();
                        for (int urlIndex = 0; urlIndex < agrUrlsArray.length(); urlIndex++) {
                            agrUrls.add(agrUrlsArray.getString(urlIndex));
                        }
                    }
                    ProtocolItem protocolItem = new ProtocolItem(
                            protocolItemObj.optString("type"),
                            protocolItemObj.optInt("require", 0),
                            protocolItemObj.optString("text"),
                            agrUrls);
                    protocolItems.add(protocolItem);
                }
            } catch (JSONException err) {
                err.printStackTrace();
                protocolItems = null;
            }
        }
        return protocolItems;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<ProtocolItem> getProtocolItems() {
        return protocolItems;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setProtocolItems(List<ProtocolItem> protocolItems) {
        this.protocolItems = protocolItems;
    }

    public void setShown(boolean isShown) {
        this.isShown = isShown;
    }

    /**
     * True only while isShown is false and at least one item exists; once setShown(true) is called
     * it returns false.
     */
    public boolean showProtocol() {
        return !isShown() && protocolItems != null && protocolItems.size() != 0;
    }

    /**
     * 强制展示注册协议
     */
    public boolean showRegisterProtocol() {
        // Ignores isShown: any non-empty item list returns true.
        return protocolItems != null && protocolItems.size() != 0;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        try {
            // A missing "agr" key gives null here, which replaces any earlier items.
            // getProtocolItems already handles JSONException, so this catch covers other failures.
            protocolItems = getProtocolItems(json.optJSONArray("agr"));
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }
}
