/*
 * Holds agreement items, each with a type, text, URLs and an enable flag, plus an access token,
 * built from a bare JSON array. Unlike ProtocolResult, it does not extend Result and has no
 * required flag or shown state. The static parseJson wraps the output of getProtocolItems in a new
 * instance. hasProtocol reports whether any items were found.
 */
package com.ralsatec.global.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushProtocolResult {
    private List<ProtocolItem> protocolItems;
    /**
     * Never filled by parsing; only setAccessToken sets it.
     */
    private String accessToken;

    public static class ProtocolItem {
        private String text;
        private String type;
        private List<String> agrUrls;
        /**
         * True only when the item's "enable" value is exactly 1.
         */
        private boolean enable;

        public ProtocolItem(String type, String text, List<String> agrUrls, boolean enable) {
            this.type = type;
            this.text = text;
            this.agrUrls = agrUrls;
            this.enable = enable;
        }

        public List<String> getAgrUrls() {
            return agrUrls;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setAgrUrls(List<String> agrUrls) {
            this.agrUrls = agrUrls;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public PushProtocolResult() {
    }

    public PushProtocolResult(List<ProtocolItem> protocolItems) {
        this.protocolItems = protocolItems;
    }

    public static PushProtocolResult parseJson(JSONArray protocolJsonArray) {
        List<ProtocolItem> protocolItems = getProtocolItems(protocolJsonArray);
        return new PushProtocolResult(protocolItems);
    }

    /**
     * Returns null only for a null array. An exception inside the loop is printed and the list
     * built so far is kept, so a bad element cuts the list short instead of discarding it.
     * Example: for an array whose second element is not an object, the result holds only the first
     * item.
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
                            protocolItemObj.optString("text"),
                            agrUrls,
                            protocolItemObj.optInt("enable") == 1);
                    protocolItems.add(protocolItem);
                }
            } catch (Exception err) {
                err.printStackTrace();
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

    /**
     * False for both a null list and an empty one.
     */
    public boolean hasProtocol() {
        return protocolItems != null && !protocolItems.isEmpty();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setProtocolItems(List<ProtocolItem> protocolItems) {
        this.protocolItems = protocolItems;
    }
}
