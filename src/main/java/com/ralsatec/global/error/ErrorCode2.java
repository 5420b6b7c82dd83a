/*
 * Enumerates SDK error codes, each holding a numeric code, a message, a tip and details. Message
 * and tip may be literal text or string resource names resolved at runtime through ResourceHelper.
 * All three describing methods log the same JSON-shaped record through Logger. They differ only in
 * which field they resolve and what they return.
 */
package com.ralsatec.global.error;

import android.content.Context;

import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.utils.Logger;

public enum ErrorCode2 {
    // 登录
    LOGIN_TOO_OFTEN(2320001, "Login too often.", "", ""),
    LOGIN_INIT_NOT_READY(2320002, "Not ready yet.", "", ""),
    LOGIN_PROCESSING_AGREEMENT(2320003, "Processing agreement.", "", ""),
    LOGIN_ENTER_PASSWORD(2320004, "", "hg_str_email_register_password_tip", ""),
    LOGIN_PASSWORD_NOT_SAME(2320005, "", "hg_str_suid_psd_difference", ""),
    LOGIN_FAILED(2320006, "", "hg_str_login_failed", ""),
    LOGIN_PASSWORD_ACCOUNT_ERROR(2320007, "", "hg_str_account_psd_error", ""),
    LOGIN_FIRST(2320008, "hg_str_login_before", "hg_str_login_before", ""),
    LOGIN_TWITTER_FAILED(2320009, "", "hg_str_twitter_login_failed", ""),
    LOGIN_ACCOUNT_ENTER(2320010, "", "hg_str_input_account_hint", ""),
    LOGIN_PASSWORD_ENTER(2320011, "", "hg_str_input_password_hint", ""),
    LOGIN_GOOGLE_TOKEN_EMPTY(2321002, "auth token is empty", "", ""),
    HMS_DATA_EMPTY(2323001, "intent data is null", "", ""),
    HMS_AUTH_EMPTY(2323002, "authAccountTask is null", "", ""),

    // suid 登录
    SUID_ENTER_ID(2320012, "hg_str_suid_login_id_hint", "hg_str_suid_login_id_hint", ""),
    SUID_ENTER_PASSWORD(2320013, "hg_str_suid_login_psd_hint", "hg_str_suid_login_psd_hint", ""),

    // 支付
    PAY_FAILED(2330001, "hg_str_recharge_gg_err_pay", "", ""),
    LAST_PAY_FAILED(2330002, "", "hg_str_last_order_failed", ""),
    PAY_ONESTORE_PROMPT(2330003, "", "hg_str_pay_not_install_onestore_prompt", ""),
    PAY_TICKET_NULL(2330004, "", "hg_sdk_order_success_not_deliver_goods", ""),
    PAY_TOO_OFTEN(2330005, "too often", "", ""),
    PAY_NEED_LOGIN(2330006, "need login", "", ""),
    PAY_NO_PAYMENT(2330007, "No payment channel", "", ""),
    PAY_VALID_PAYMENT(2330008, "No valid payment channel", "", ""),
    // 网络
    NETWORK_ERROR(2390001, "network_connection_fails", "", ""),
    BIND_ERROR(2390002, "", "hg_str_relation_failed", ""),
    SHARE_ERROR(2390003, "", "hg_str_share_failed", ""),
    LOGOUT_URL_EMPTY(2390004, "", "hg_sdk_logout_url_empty", ""),
    BIND_FAILED(2390005, "", "hg_sdk_bind_failed_call_again", ""),
    TOURISTS_BIND_FAILED(2390006, "", "hg_str_tourists_can_not_bind_mail", "");

    /**
     * describe and getMessage use message verbatim, while describeWithContext looks it up as a
     * resource name. Only getLocalizedMessage resolves tip. Several constants leave one of the two
     * empty.
     */
    private int code;
    private String message;
    private String tip;
    private String details;

    /**
     * The fourth argument fills details, which every constant sets to an empty string and which
     * appears only in the logged record.
     */
    ErrorCode2(int code, String message, String tip, String detail) {
        this.code = code;
        this.message = message;
        this.tip = tip;
        this.details = detail;
    }

    /**
     * Returns the raw message with the code appended, with no resource lookup; for example,
     * PAY_TOO_OFTEN gives "too often(2330005)".
     */
    public String describe() {
        final String record = "record:\n" +
                "{\n" +
                "\t" + "\"error\": {\n" +
                "\t\t" + "\"code\": " + code + ",\n" +
                "\t\t" + "\"message\": \"" + message + "\",\n" +
                "\t\t" + "\"tip\": \"" + tip + "\",\n" +
                "\t\t" + "\"details\": \"" + details + "\"\n" +
                "\t" + "}\n" +
                "}";
        Logger.d(record);
        return message + "(" + code + ")";
    }

    public String getMessage() {
        return message;
    }

    /**
     * Treats message as a resource name: for NETWORK_ERROR it looks up "network_connection_fails"
     * and returns that text followed by "(2390001)". The logged record shows the resolved text in
     * place of the raw message.
     */
    public String describeWithContext(Context context) {
        String contentStr = ResourceHelper.getStringValue(context, message);
        final String record = "record:\n" +
                "{\n" +
                "\t" + "\"error\": {\n" +
                "\t\t" + "\"code\": " + code + ",\n" +
                "\t\t" + "\"message\": \"" + contentStr + "\",\n" +
                "\t\t" + "\"tip\": \"" + tip + "\",\n" +
                "\t\t" + "\"details\": \"" + details + "\"\n" +
                "\t" + "}\n" +
                "}";
        Logger.d(record);
        return contentStr + "(" + code + ")";
    }

    /**
     * Resolves tip instead and returns only that text, with no code appended. For example,
     * LOGIN_FAILED looks up "hg_str_login_failed". Constants with an empty tip, such as
     * PAY_TOO_OFTEN, pass an empty name to ResourceHelper.
     */
    public String getLocalizedMessage(Context context){
        String toastStr = ResourceHelper.getStringValue(context, tip);
        final String record = "record:\n" +
                "{\n" +
                "\t" + "\"error\": {\n" +
                "\t\t" + "\"code\": " + code + ",\n" +
                "\t\t" + "\"message\": \"" + message + "\",\n" +
                "\t\t" + "\"tip\": \"" + toastStr + "\",\n" +
                "\t\t" + "\"details\": \"" + details + "\"\n" +
                "\t" + "}\n" +
                "}";
        Logger.d(record);
        return toastStr;
    }
}
