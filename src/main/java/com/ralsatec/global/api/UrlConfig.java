/*
 * Picks the base URL that API requests go to and parses a text list of direct addresses.
 * applyConfig feeds both from a Config: it parses the direct-address text and installs the server
 * list, which also resets the preferred URL to the first server. getBaseUrl then takes the
 * preferred URL, then the first server, then a fixed default chosen by business mode. ApiEndpoint
 * pairs each request with a relative path and resolves the host through ServerHost on every
 * getFullUrl call, so a URL change applies to the next URL built without rebuilding the enum. All
 * state is static and shared by every caller.
 */
package com.ralsatec.global.api;

import android.text.TextUtils;

import com.ralsatec.global.Config;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.model.KeyCodePair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 服务可用地址
 */
public class UrlConfig {

    /**
     * Last-resort base URL used by getBaseUrl when business mode is off.
     */
    public static String cdnServerUrl = "https://cdn.sdk.example/srv/";

    /**
     * Last-resort base URL used by getBaseUrl when business mode is on.
     */
    public static String globalServerUrl = "https://global.api.example/gate/";

    /**
     * applyConfig installs this as the only server when the config lists none; getBaseUrl uses it
     * only if it passes isValidUrl.
     */
    public static String defaultServer = "";

    //在线地址文件
    public static List<String> directAddresses = new ArrayList<>(List.of("https://static.files.example/online-server.txt"));

    //直连开关
    public static boolean directEnabled = true;
    //在线地址文件保存的后台服务器
    public static String directIp = "203.0.113.10";

    /**
     * setPreferredUrl stores only values that pass isValidUrl, but setUrlServers copies the first
     * server in unchecked, so getBaseUrl checks it again before use.
     */
    private static String preferredUrl;
    private static String cdnHost;

    /**
     * Null whenever setUrlServers gets a null or empty array.
     */
    private static String[] urlServers = null;

    /**
     * Replaced as a whole by each parseDirectAddresses call instead of being changed in place.
     */
    private static List<KeyCodePair> directAddressEntries = new ArrayList<>();


    /**
     * 依次取首选地址、服务器列表首项，都不可用时按业务模式取默认地址
     */
    public static String getBaseUrl() {
        String url = null;
        if (isValidUrl(preferredUrl)) {
            url = preferredUrl;
        } else if (urlServers != null && urlServers.length != 0 && isValidUrl(urlServers[0])) {
            url = urlServers[0];
        }
        // isEmpty also covers null, so this catches the case where neither earlier branch assigned
        // url.
        if (TextUtils.isEmpty(url)) {
            if (BusinessHelper.getInstance().isBusinessMode())
                url = globalServerUrl;
            else
                url = cdnServerUrl;
        }
        return url;
    }


    public static void setCdnHost(String cdnHost) {
        UrlConfig.cdnHost = cdnHost;
    }

    /**
     * 仅接受以 http 开头的地址
     *
     * @param url
     */
    public static void setPreferredUrl(String url) {
        // An invalid value is ignored and the earlier preferred URL stays; a later setUrlServers
        // call overwrites whatever this stored.
        if (isValidUrl(url)) {
            preferredUrl = url;
        }
    }

    public static void parseDirectAddresses(String url) {
        // The set gives fast duplicate checks while the list keeps the order; duplicates are
        // judged by KeyCodePair's equals and hashCode.
        Set<KeyCodePair> temp = new HashSet<>();
        List<KeyCodePair> addresses = new ArrayList<>();
        if (url != null && url.length() > 0) {
            String[] urlArr = url.split("\n");
            for (String s : urlArr) {
                // trim also removes a trailing carriage return, so text with CRLF line ends parses
                // the same as LF text.
                s = s.trim();
                if (s.length() == 0) {
                    continue;
                }
                String[] keys = s.split(";");
                KeyCodePair entry = new KeyCodePair();
                // With one part the key is left unset; with three or more parts neither field is
                // set, so the empty-code check below skips the line.
                if (keys.length == 1) {
                    entry.setCode(keys[0]);
                } else if (keys.length == 2) {
                    entry.setKey(keys[0]);
                    entry.setCode(keys[1]);
                }
                if (UiTextUtils.isEmpty(entry.getCode())) {
                    continue;
                }
                if (temp.contains(entry)) {
                    continue;
                }
                addresses.add(entry);
                temp.add(entry);
            }
        }
        // Swapping in a new list means callers still holding the old list keep seeing the old
        // contents.
        directAddressEntries = addresses;
    }


    public static List<KeyCodePair> getDirectAddresses() {
        // Returns the stored list itself, not a copy.
        return directAddressEntries;
    }


    public static void setUrlServers(String[] urlS) {
        // Clearing both fields makes getBaseUrl fall back to the business-mode default.
        if (urlS == null || urlS.length == 0) {
            UrlConfig.urlServers = null;
            UrlConfig.preferredUrl = null;
            return;
        }
        UrlConfig.urlServers = urlS;
        // Overwrites any earlier setPreferredUrl value, so a preferred URL that should win must be
        // set after this call.
        UrlConfig.preferredUrl = urlS[0];
    }

    /**
     * 从配置中提取服务地址
     *
     * @param config
     */
    public static void applyConfig(Config config) {
        // Expects a non-null config; the direct addresses and CDN host are applied before the
        // server list.
        parseDirectAddresses(config.getDirectAddress());
        setCdnHost(config.getCdnAddress());
        String[] server = config.getUrlServer();
        if (server == null || server.length == 0) {
            // Installs a one-element array so urlServers is never left null by this path.
            setUrlServers(new String[]{defaultServer});
            return;
        }
        setUrlServers(server);
    }

    private static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("http");
    }

    /**
     * Each constant pairs a host resolver with a path relative to the base URL.
     */
    public enum ApiEndpoint {
        INIT(ServerHost.SERVER, "v1/sys/init.lg"),
        TOURIST_LOGIN(ServerHost.SERVER, "v1/login/qklgn.lg"),
        GAMEWITH_LOGIN(ServerHost.SERVER, "v1/login/gamewithLoginUrl"),
        DISCORD_LOGIN(ServerHost.SERVER, "v1/login/ddLoginUrl.lg"),
        THIRD_LOGIN(ServerHost.SERVER, "v1/login/lgn.lg"),
        UN_NAME_LOGIN(ServerHost.SERVER, "v1/login/unameLgn.lg"),
        ACCOUNT_PSD_LOGIN(ServerHost.SERVER, "v1/login/extLgn.lg"),
        TOURIST_RESET(ServerHost.SERVER, "v1/user/invalidGuest"),
        TOURIST_BIND(ServerHost.SERVER, "v1/user/bindGuest.lg"),
        THIRD_BIND(ServerHost.SERVER, "v1/user/bind.lg"),
        THIRD_UNBIND(ServerHost.SERVER, "v1/user/unbind.lg"),
        QUERY_BIND(ServerHost.SERVER, "v1/user/bindstatus.lg"),
        SET_PWD(ServerHost.SERVER, "v1/user/setPwd.lg"),
        DEVICE_REGISTER(ServerHost.SERVER, "v1/sys/device.lg"),
        PAY_ORDER(ServerHost.SERVER, "v1/pay/gp/placeOrder.lg"),
        NOTIFY_ORDER(ServerHost.SERVER, "v1/pay/gp/notifyOrder.lg"),
        NOTIFY_POINTS_ORDER(ServerHost.SERVER, "v1/pay/gp/integralPlaceOrder.lg"),
        USER_INFO(ServerHost.SERVER, "v1/pay/gp/userInfo.lg"),
        CHECK_REG(ServerHost.SERVER, "v1/login/checkreg.lg"),
        UPDATE_AGREEMENT(ServerHost.SERVER, "v1/sys/confirmAgreement.lg"),
        CONFIRM_AGREEMENT(ServerHost.SERVER, "v1/user/agr.lg"),
        UPLOAD_ROLE_INFO(ServerHost.SERVER, "v1/login/roleReport.lg"),
        FIND_ACCOUNT_LIST(ServerHost.SERVER, "v1/login/retrieveAccount.lg"),
        PAY_TYPE_LIST(ServerHost.SERVER, "v1/paytype/payTypeList.lg"),
        PAY_TYPE_LIST_NEW(ServerHost.SERVER, "v1/paytype/payTypeListNew.lg"),
        PAY_AGE_REAL_NAME(ServerHost.SERVER, "v1/jp/real-name"),
        PAY_ORDER_MYCARD(ServerHost.SERVER, "v1/pay/mycard/placeOrder.lg"),
        PAY_ORDER_HMS(ServerHost.SERVER, "v1/pay/hw/placeOrder.lg"),
        NOTIFY_HMS_ORDER(ServerHost.SERVER, "v1/pay/hw/notifyOrder.lg"),
        PAY_ORDER_VIVO(ServerHost.SERVER, "v1/pay/vivo/placeOrder.lg"),
        PAY_ORDER_OPPO(ServerHost.SERVER, "v1/pay/oppo/placeOrder.lg"),
        PAY_ORDER_ONE_STORE(ServerHost.SERVER, "v1/pay/onestore/placeOrder.lg"),
        NOTIFY_ONE_STORE_ORDER(ServerHost.SERVER, "v1/pay/onestore/notifyOrder.lg"),
        PAY_ORDER_BAZAAR(ServerHost.SERVER, "v1/pay/cafebazaar/placeOrder.lg"),
        NOTIFY_BAZAAR_ORDER(ServerHost.SERVER, "v1/pay/cafebazaar/notifyOrder.lg"),
        PAY_ORDER_MTS(ServerHost.SERVER, "v1/pay/mts/placeOrder.lg"),
        PAY_ORDER_TAPTAP(ServerHost.SERVER, "v1/pay/taptap/placeOrder.lg"),
        PAY_ORDER_RUSTORE(ServerHost.SERVER, "v1/pay/rustore/placeOrder.lg"),
        PAY_ORDER_SAMSUNG(ServerHost.SERVER, "v1/pay/samsung/placeOrder.lg"),
        PAY_ORDER_APTOIDE(ServerHost.SERVER, "v1/pay/catappultapp/placeOrder.lg"),
        NOTIFY_MTS_ORDER(ServerHost.SERVER, "v1/pay/mts/notifyOrder.lg"),
        NOTIFY_TAPTAP_ORDER(ServerHost.SERVER, "v1/pay/taptap/notifyOrder.lg"),
        NOTIFY_RUSTORE_ORDER(ServerHost.SERVER, "v1/pay/rustore/notifyOrder.lg"),
        NOTIFY_SAMSUNG_ORDER(ServerHost.SERVER, "v1/pay/samsung/notifyOrder.lg"),
        NOTIFY_APTOIDE_ORDER(ServerHost.SERVER, "v1/pay/catappultapp/notifyOrder.lg"),
        PAY_GP_LIST(ServerHost.SERVER, "v1/paytype/gpGoodsIds.lg"),
        ACTION_LOGOUT(ServerHost.SERVER, "v1/user/actionLogout.lg"),

        PAY_XSOLLA(ServerHost.SERVER, "v1/xsolla/user/getStoreUrl"),
        PAY_MORE_ORDER(ServerHost.SERVER, "v1/pay/more/orderStatusCheck"),

        PAY_FIX_ORDER(ServerHost.SERVER, "v1/refund/fix/getFixOrderList"),

        EMAIL_SEND_IMAGE_VERIFY_CODE(ServerHost.SERVER, "v1/email/sendImageVerifyCode"),
        EMAIL_REGISTER_AGREEMENT(ServerHost.SERVER, "v1/sys/agr.lg"),
        EMAIL_SEND_VERIFY_CODE(ServerHost.SERVER, "v1/email/sendVerifyCode"),
        EMAIL_CHANGE_BIND_VERIFY_CODE(ServerHost.SERVER, "v1/user/getBindNewEmailCode.lg"),
        EMAIL_VERIFY_CODE(ServerHost.SERVER, "v1/email/verifyCode"),
        EMAIL_NEW_VERIFY_CODE(ServerHost.SERVER, "v1/user/bindNewEmail.lg"),
        EMAIL_REGISTER(ServerHost.SERVER, "v1/email/register"),
        EMAIL_RESET_PWD(ServerHost.SERVER, "v1/email/updatePwd"),
        EMAIL_LOGIN(ServerHost.SERVER, "v1/email/login"), // 旧登录
        EMAIL_IS_REGISTER(ServerHost.SERVER, "v2/email/check/exist"),

        EMAIL_REGISTER_LOGIN(ServerHost.SERVER, "v2/email/register-login"),
        EMAIL_NEW_LOGIN(ServerHost.SERVER, "v2/email/login"), // 新登录

        EMAIL_VERIFY(ServerHost.SERVER, "v1/mail/verifyCode"),
        EMAIL_UNBIND(ServerHost.SERVER, "v1/mail/unBind"),
        EMAIL_BIND(ServerHost.SERVER, "v1/mail/bind"),

        PAY_MORE(ServerHost.SERVER, "v1/pay/more/placeOrder"),

        DEVICE_LOGIN_LIST(ServerHost.SERVER, "/v1/user/listDevices"),
        DEL_DEVICE_ITEMS(ServerHost.SERVER, "/v1/user/deleteDevices"),

        USA_AGE_VERIFY(ServerHost.SERVER, "/v1/sys/passInit"),
        PAY_PRE_LOGIC(ServerHost.SERVER, "/v2/paytype/pre"),
        /**
         * Has no host and no path, so getFullUrl returns null for it.
         */
        __NULL(null, null);

        private String path;
        private ServerHost server;

        ApiEndpoint(ServerHost server, String path) {
            this.server = server;
            this.path = path;
        }

        /**
         * Returns only the relative part, without the base URL.
         */
        public String getPath() {
            return path;
        }

        public String getFullUrl() {
            return (server != null) ? (server.resolveHost() + path) : path;
        }
    }

    private enum ServerHost {
        /**
         * The anonymous object's toString calls getBaseUrl, so the host is read at resolve time
         * rather than when the enum is initialised.
         */
        SERVER(new Object() {
            @Override
            public String toString() {
                return UrlConfig.getBaseUrl();
            }
        });

        private Object handler;

        ServerHost(Object handler) {
            this.handler = handler;
        }

        public String resolveHost() {
            // Calls toString on each resolve, so the result follows the current UrlConfig state.
            return handler.toString();
        }
    }
}
