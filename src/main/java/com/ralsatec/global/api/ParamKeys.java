/*
 * Defines shared string key constants for other code to look values up by, loosely grouped into
 * dialog and login flags, saved language and account values, per-store payment status flags, and
 * order, role and page fields. The class only holds these values and has no behavior of its own.
 */
package com.ralsatec.global.api;

public class ParamKeys {

    public static String BIND_EMAIL_DIALOG = "bind_email_dialog";
    public static String BIND_EMAIL_INTERFACE = "bind_email_interface";
    public static String LOGIN_SUCCESS = "login_success";
    public static String INIT_CACHE_MD5 = "init_cache_md5";


    public static String LANGUAGE_KEY = "hg_sp_language";
    public static String ACCOUNT_NAME = "hgsdkAccountName";
    public static String ACCOUNT_PASSWORD = "hgsdkAccountPsd";
    public static String TOURIST_NO_LONGER_NOTICE = "hgsdkTouristNoLongerNotice";

    public static String SAMSUNG_PAY_STATUS = "sdkSamsungPayStatus";
    public static String RU_STORE_PAY_STATUS = "sdkRuStorePayStatus";

    public static String GOODS_ID = "goodsId";
    public static String CUSTOM_MSG = "customMsg";
    public static String CP_ORDER = "cpOrder";
    public static String ROLE_ID = "roleId";
    public static String SERVER_ID = "serverId";
    public static String ROLE_NAME = "roleName";
    public static String SERVER_NAME = "serverName";
    public static String CP_UID = "cpUid";
    public static String AREA = "area";
    /**
     * GAME_NAME and GAME_NAME_FIELD are distinct strings ("game_name" and "gameName"), so one
     * cannot stand in for the other where the exact key matters.
     */
    public static String GAME_NAME = "game_name";
    public static String ROLE = "role";
    public static String XSOLLA_URL = "xsollaUrl";
    public static String FORCE_BIND = "force_bind";
    public static String MAIL_ADDRESS = "mail_address";
    public static String GAME_NAME_FIELD = "gameName";
    public static String IS_AGREE = "is_agree";//协议是否同意
    public static String MAIL_VERIFY_CODE = "mail_verify_code"; //邮箱验证码
    public static String ACCESS_TOKEN = "accessToken";
    /**
     * The two levels name the next dialog and the one after it, so a flow can chain two follow-up
     * dialogs.
     */
    public static String NEXT_DIALOG_NAME = "global_next_dialogName";
    public static String NEXT_NEXT_DIALOG_NAME = "global_next_next_dialogName";
    public static String SAVE_ACCOUNT_DIALOG = "save_account_dialog";


    /**
     * FixOrderMethodDispatcher logs with the literal "hgsdk" instead of this field, so changing
     * TAG does not change those log lines.
     */
    public static final class LogTag {
        public static String TAG = "hgsdk";
    }

}
