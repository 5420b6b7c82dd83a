/*
 * Copies a fixed set of keys from the init answer into one JSONObject, and every getter reads back
 * from that object rather than from fields. parseJson stores each listed string key with optString
 * and each listed int key with optInt, so a missing key becomes "" or 0. toJson hands out the same
 * object for caching, and parse rebuilds an instance from it. The cached object holds only the
 * listed keys, not code or msg. An instance rebuilt from the cache therefore has code -1, the
 * default Result.parseJson uses when "code" is absent.
 */
package com.ralsatec.global.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the init request: help contacts, agreement and page addresses, and the 0/1 switches of
 * the login channels and account features. It is also cached as JSON (toJson / parse).
 */
public class HelpInfo extends Result {
    /**
     * Read with optString, so a missing key is stored as "" and a numeric value is stored as its
     * text.
     */
    private static final String[] STRING_KEYS = {"tellNumber", "email", "facebook", "userAgrUrl", "privacyAgrUrl", "ruleAgrUrl", "logoutUrl", "kfSwitch", "kfUrl", "marketInfo"};
    /**
     * Read with optInt, so a missing or non-numeric value is stored as 0 and a numeric string such
     * as "1" becomes 1. Keys are matched case-sensitively, as in "OPPOLogin".
     */
    private static final String[] INT_KEYS = {"fbLogin", "googleLogin", "playGameLogin", "vkLogin", "tiktokLogin", "discordLogin", "gameWithLogin", "emailLogin", "enableUnbind", "quLogin", "twitterLogin", "lineLogin", "hmsLogin", "OPPOLogin", "unameLogin", "showLoginBind", "showLoginSwitch", "accountLogin", "showRegister", "showHelpDialog", "showProtocol", "quickLoginSwitch", "mailIsForceBind", "showMailBindCenter", "access_control", "deletion_user", "device_m", "recovery_user", "ageVerify"};

    /**
     * The only store of this class's fields; toJson returns this same reference, so a caller that
     * changes it also changes what the getters return.
     */
    private final JSONObject values = new JSONObject();

    /**
     * Every listed key is written on each call, so a second call fully overwrites the earlier
     * values; keys not in the two lists are dropped.
     */
    @Override
    public void parseJson(JSONObject json) {
        // Fills the envelope fields (code, msg, bizCode, jsonStr) from the same object before the
        // help fields are copied.
        super.parseJson(json);
        try {
            for (String key : STRING_KEYS) {
                values.put(key, json.optString(key));
            }
            for (String key : INT_KEYS) {
                values.put(key, json.optInt(key));
            }
        } catch (JSONException e) {
            // Result.parseJson declares no checked exception, so the JSONException that put may
            // throw is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null input gives null rather than an empty HelpInfo, so callers must check the result before
     * calling getters.
     */
    public static HelpInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        HelpInfo helpInfo = new HelpInfo();
        helpInfo.parseJson(json);
        return helpInfo;
    }

    /**
     * Holds only the listed keys; feeding it back to parse restores every getter value but leaves
     * code at -1.
     */
    public JSONObject toJson() {
        return values;
    }

    @Override
    public String toString() {
        return "HelpInfo" + values;
    }

    /**
     * Each getter reads values with optString or optInt, so before parseJson it returns "" or 0
     * rather than null.
     */
    public String getTellNumber() {
        return values.optString("tellNumber");
    }

    public String getEmail() {
        return values.optString("email");
    }

    public String getFacebook() {
        return values.optString("facebook");
    }

    public String getUserAgrUrl() {
        return values.optString("userAgrUrl");
    }

    public String getPrivacyAgrUrl() {
        return values.optString("privacyAgrUrl");
    }

    public String getRuleAgrUrl() {
        return values.optString("ruleAgrUrl");
    }

    public String getLogoutUrl() {
        return values.optString("logoutUrl");
    }

    public String getKfSwitch() {
        return values.optString("kfSwitch");
    }

    public String getKfUrl() {
        return values.optString("kfUrl");
    }

    public String getMarketInfo() {
        return values.optString("marketInfo");
    }

    public int getFbLogin() {
        return values.optInt("fbLogin");
    }

    public int getGoogleLogin() {
        return values.optInt("googleLogin");
    }

    public int getPlayGameLogin() {
        return values.optInt("playGameLogin");
    }

    public int getVkLogin() {
        return values.optInt("vkLogin");
    }

    public int getTiktokLogin() {
        return values.optInt("tiktokLogin");
    }

    public int getDiscordLogin() {
        return values.optInt("discordLogin");
    }

    public int getGameWithLogin() {
        return values.optInt("gameWithLogin");
    }

    public int getEmailLogin() {
        return values.optInt("emailLogin");
    }

    public int getEnableUnbind() {
        return values.optInt("enableUnbind");
    }

    public int getQuLogin() {
        return values.optInt("quLogin");
    }

    public int getTwitterLogin() {
        return values.optInt("twitterLogin");
    }

    public int getLineLogin() {
        return values.optInt("lineLogin");
    }

    public int getHmsLogin() {
        return values.optInt("hmsLogin");
    }

    public int getOPPOLogin() {
        return values.optInt("OPPOLogin");
    }

    public int getUnameLogin() {
        return values.optInt("unameLogin");
    }

    public int getShowLoginBind() {
        return values.optInt("showLoginBind");
    }

    public int getShowLoginSwitch() {
        return values.optInt("showLoginSwitch");
    }

    public int getAccountLogin() {
        return values.optInt("accountLogin");
    }

    public int getShowRegister() {
        return values.optInt("showRegister");
    }

    public int getShowHelpDialog() {
        return values.optInt("showHelpDialog");
    }

    public int getShowProtocol() {
        return values.optInt("showProtocol");
    }

    public int getQuickLoginSwitch() {
        return values.optInt("quickLoginSwitch");
    }

    public int getMailIsForceBind() {
        return values.optInt("mailIsForceBind");
    }

    public int getShowMailBindCenter() {
        return values.optInt("showMailBindCenter");
    }

    public int getAccess_control() {
        return values.optInt("access_control");
    }

    public int getDeletion_user() {
        return values.optInt("deletion_user");
    }

    public int getDevice_m() {
        return values.optInt("device_m");
    }

    public int getRecovery_user() {
        return values.optInt("recovery_user");
    }

    public int getAgeVerify() {
        return values.optInt("ageVerify");
    }
}
