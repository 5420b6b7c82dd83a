package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's endpoints of one area; see StubServer. Core: init, logins (an account is made
 * at its first login), account, e-mail (codes are printed to the server's log), bind, agreement,
 * role and device endpoints, on accounts kept in memory.
 */
final class CoreRoutes {
    /** Answer codes of the stand-in. */
    static final int CODE_NO_ACCOUNT = 1002;
    static final int CODE_WRONG_PASSWORD = 1003;
    static final int CODE_WRONG_CODE = 1004;
    static final int CODE_TAKEN = 1005;

    /**
     * Guest accounts one device may make; the next guest login answers code 1. The setting
     * -Dstub.guests.per.device changes it.
     */
    static final int MAX_TOURISTS_PER_DEVICE = 20;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] AGREEMENTS = {"user", "privacy"};
    /** Consents that the player may change later in the account centre (1 given, 0 refused). */
    private static final String[] PUSH_AGREEMENTS = {"pushDvAgr"};
    /** Logins whose SDK sends the provider's access token and no account id: X, GameWith, Discord. */
    private static final List<Integer> TOKEN_LOGINS = Arrays.asList(5, 12, 32);
    /** Google's login, which sends only its ID token. */
    private static final int GOOGLE = 2;

    /** One SDK account. */
    static final class Account {
        final String suid;
        String token = UUID.randomUUID().toString().replace("-", "");
        int loginType;
        String nickName = "";
        String loginName = "";
        String password = "";
        String email = "";
        String emailToken = "";
        boolean agreed;
        boolean cancelling;
        long deletionAsked;
        boolean firstLogin = true;
        long loggedIn = System.currentTimeMillis();
        final Map<Integer, String> binds = new ConcurrentHashMap<>();
        final Map<Integer, String> bindNames = new ConcurrentHashMap<>();
        final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
        final Map<String, JSONObject> roles = new ConcurrentHashMap<>();
        final Map<String, Integer> push = new ConcurrentHashMap<>();

        Account(String suid, int loginType) {
            this.suid = suid;
            this.loginType = loginType;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    /** Accounts made so far: a reset guest's number is not given out again. */
    private int made;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> verifyTokens = new ConcurrentHashMap<>();

    private CoreRoutes() {
    }

    static void register(StubServer server) {
        new CoreRoutes().registerOn(server);
    }

    private void registerOn(StubServer s) {
        s.post("v1/sys/init.lg", this::init);
        s.post("v1/sys/device.lg", c -> StubServer.ok());
        s.post("/v1/sys/passInit", c -> StubServer.ok().put("stat", 0));
        s.post("v1/login/qklgn.lg", this::touristLogin);
        s.post("v1/login/lgn.lg", this::thirdLogin);
        s.post("v1/login/checkreg.lg", c -> StubServer.ok().put("status", find(third(c)) == null ? 0 : 1));
        s.post("v1/login/unameLgn.lg", c -> loginWithSecret(bySuid(c.str("suid")), c.str("password"), c.str("cToken"), c));
        s.post("v1/login/extLgn.lg", c -> loginWithSecret(byName(c.str("loginName")), c.str("password"), c.str("cToken"), c));
        s.post("v1/email/login", c -> loginWithSecret(byEmail(c.str("email")), c.str("password"), "", c));
        s.post("v2/email/login", this::emailLogin);
        s.post("v2/email/register-login", c -> {
            checkCode(c.str("email"), c.str("code"));
            return login(emailAccount(c.str("email")), c);
        });
        s.post("v2/email/check/exist", c -> {
            Account a = byEmail(c.str("email"));
            return StubServer.ok().put("emailExist", a == null ? "0" : "1")
                    .put("hasPwd", a != null && !a.password.isEmpty() ? "1" : "0");
        });
        s.post("v1/user/invalidGuest", c -> {
            Account a = byToken(c);
            synchronized (accounts) {
                if (a.loginType == 0) {
                    accounts.remove(a);
                }
            }
            return StubServer.ok();
        });
        s.post("v1/user/bindGuest.lg", this::bindGuest);
        s.post("v1/user/bind.lg", this::bind);
        s.post("v1/user/unbind.lg", this::unbind);
        s.post("v1/user/bindstatus.lg", c -> bindStatus(byToken(c), c));
        s.post("v1/user/setPwd.lg", c -> {
            byToken(c).password = c.str("password");
            return StubServer.ok();
        });
        s.post("v1/login/roleReport.lg", c -> {
            byToken(c).roles.put(c.str("serverId") + "/" + c.str("roleId"), c.data);
            return StubServer.ok();
        });
        s.post("v1/user/actionLogout.lg", c -> {
            byToken(c).cancelling = !"1".equals(c.str("type"));
            return StubServer.ok();
        });
        s.post("v1/user/agr.lg", c -> {
            Account a = byToken(c);
            for (String type : AGREEMENTS) {
                a.agreed = a.agreed || c.data.optInt(type) == 1;
            }
            for (String type : PUSH_AGREEMENTS) {
                if (c.data.has(type)) {
                    a.push.put(type, c.data.optInt(type));
                }
            }
            return StubServer.ok();
        });
        s.post("v1/sys/agr.lg", c -> StubServer.ok().put("agr", agreements(c)));
        s.post("v1/login/retrieveAccount.lg", this::retrieveAccounts);
        s.post("/v1/user/listDevices", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject device : byToken(c).devices.values()) {
                list.put(device);
            }
            return StubServer.ok().put("dataList", list);
        });
        s.post("/v1/user/deleteDevices", c -> {
            Account a = byToken(c);
            for (String id : c.str("ids").split(",")) {
                a.devices.remove(id.trim());
            }
            return StubServer.ok();
        });
        s.post("v1/email/sendVerifyCode", c -> sendCode(c.str("email")));
        s.post("v1/user/getBindNewEmailCode.lg", c -> {
            byToken(c);
            return sendCode(c.str("newEmail"));
        });
        s.post("v1/email/sendImageVerifyCode", c -> StubServer.ok().put("verifyCode", newCode(4)));
        s.post("v1/email/verifyCode", c -> {
            checkCode(c.str("email"), c.str("code"));
            String token = newCode(16);
            verifyTokens.put(token, c.str("email"));
            return StubServer.ok().put("verifyToken", token);
        });
        s.post("v1/user/bindNewEmail.lg", this::changeEmail);
        s.post("v1/email/updatePwd", c -> {
            Account a = byEmail(checkVerifyToken(c.str("verifyToken"), c.str("email")));
            if (a == null) {
                throw StubServer.fail(CODE_NO_ACCOUNT, "no account with this e-mail");
            }
            a.password = c.str("password");
            return StubServer.ok();
        });
        s.post("v1/email/register", c -> {
            String email = checkVerifyToken(c.str("verifyToken"), c.str("email"));
            if (byEmail(email) != null) {
                throw StubServer.fail(CODE_TAKEN, "e-mail already registered");
            }
            emailAccount(email).password = c.str("password");
            return StubServer.ok();
        });
        s.post("v1/mail/verifyCode", c -> sendCode(c.str("mail_address")));
        s.post("v1/mail/bind", c -> {
            Account a = byToken(c);
            checkCode(c.str("mail_address"), c.str("mail_verify_code"));
            a.email = c.str("mail_address");
            return StubServer.ok();
        });
        s.post("v1/mail/unBind", c -> {
            unbindEmail(byToken(c));
            return StubServer.ok();
        });
        s.route("/page/", this::page);
        s.post("v1/login/gamewithLoginUrl", c -> webLogin(c));
        s.post("v1/login/ddLoginUrl.lg", c -> webLogin(c));
    }

    /**
     * The pages that init names (agreements, customer service, account deletion, web login): a title,
     * and on the deletion page the buttons that call the SDK's bridge (heroJsBridge.invokeSdkMethod).
     * The deletion page's Delete button asks for logout/delete?accessToken=…, which puts the account
     * in deletion and tells the SDK (cancelSuccess).
     */
    private void page(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/page/", "");
        String token = StubServer.query(exchange.getRequestURI().getRawQuery()).getOrDefault("accessToken", "");
        String body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title>"
                + "<script src=\"heroJsBridge.js\"></script></head><body><h1>" + name + "</h1>";
        if (name.equals("logout")) {
            body += "<button onclick=\"location.href='logout/delete?accessToken=" + token + "'\">Delete account</button>"
                    + "<button onclick=\"heroJsBridge.invokeSdkMethod('close', '{}')\">Close</button>";
        } else if (name.equals("logout/delete")) {
            Account a = token.isEmpty() ? null : first(x -> x.token.equals(token));
            if (a != null) {
                a.cancelling = true;
                a.deletionAsked = System.currentTimeMillis();
            }
            body += "<p>" + (a == null ? "token expired" : "Account " + a.suid + " is in deletion.") + "</p>"
                    + "<script>heroJsBridge.invokeSdkMethod('cancelSuccess', '{}')</script>"
                    + "<button onclick=\"heroJsBridge.invokeSdkMethod('close', '{}')\">Close</button>";
        } else if (name.equals("weblogin") && !"5".equals(StubServer.query(exchange.getRequestURI().getRawQuery()).get("userType"))) {
            // the provider's sign-in (X's returns through the app's link): it sends the SDK's page to
            // weblogin?code:[success:exit]&access_token=<the account>, which the SDK takes
            body += "<form><input type=\"hidden\" name=\"code:[success:exit]\"><input name=\"access_token\">"
                    + "<button>Sign in</button></form>";
        }
        StubServer.send(exchange, 200, "text/html", body + "</body></html>");
    }

    private JSONObject init(StubServer.Call c) throws JSONException {
        JSONObject answer = StubServer.ok()
                .put("tellNumber", "").put("email", "support@127.0.0.1").put("facebook", "")
                .put("userAgrUrl", c.baseUrl + "page/user").put("privacyAgrUrl", c.baseUrl + "page/privacy")
                .put("ruleAgrUrl", c.baseUrl + "page/rule").put("logoutUrl", c.baseUrl + "page/logout")
                .put("kfSwitch", "1").put("kfUrl", c.baseUrl + "page/kf").put("marketInfo", "");
        String[] on = {"fbLogin", "googleLogin", "emailLogin", "enableUnbind", "quLogin", "twitterLogin", "lineLogin",
                "unameLogin", "showLoginBind", "showLoginSwitch", "accountLogin", "showRegister", "showProtocol",
                "quickLoginSwitch", "showMailBindCenter", "access_control", "deletion_user", "device_m", "recovery_user"};
        for (String flag : on) {
            answer.put(flag, 1);
        }
        // -Dstub.web.logins=true: the web logins (their page is page/weblogin) are offered too
        if (Boolean.getBoolean("stub.web.logins")) {
            answer.put("discordLogin", 1).put("gameWithLogin", 1);
        }
        return answer;
    }

    private JSONObject touristLogin(StubServer.Call c) throws Exception {
        Account a = c.str("suid").isEmpty() ? null : bySuid(c.str("suid"));
        if (a == null || a.loginType != 0) {
            int max = Integer.getInteger("stub.guests.per.device", MAX_TOURISTS_PER_DEVICE);
            if (touristsOn(c.str("dn")) >= max) {
                return StubServer.ok().put("code", 1)
                        .put("msg", "This device already has " + max + " guest accounts.");
            }
            a = create(0);
            a.nickName = a.suid;
        }
        return login(a, c);
    }

    private JSONObject thirdLogin(StubServer.Call c) throws Exception {
        Account a;
        if ("1".equals(c.str("autoLogin"))) {
            a = byToken(c);
        } else {
            a = find(third(c));
            if (a == null) {
                a = create(c.data.optInt("userType"));
                a.binds.put(a.loginType, cUid(c));
                a.bindNames.put(a.loginType, name(c));
                a.nickName = name(c);
            }
        }
        a.loginType = c.data.optInt("userType", a.loginType);
        return login(a, c);
    }

    private JSONObject emailLogin(StubServer.Call c) throws Exception {
        String email = c.str("email");
        switch (c.str("emailWithPwd")) {
            case "0":
                checkCode(email, c.str("code"));
                return login(emailAccount(email), c);
            case "2": {
                Account a = byEmail(email);
                if (a == null || !a.emailToken.equals(c.str("emailToken"))) {
                    throw StubServer.fail(CODE_WRONG_PASSWORD, "e-mail token not valid");
                }
                return login(a, c);
            }
            default:
                return loginWithSecret(byEmail(email), c.str("password"), "", c);
        }
    }

    private JSONObject bind(StubServer.Call c) throws Exception {
        Account a = byToken(c);
        int type = c.data.optInt("userType");
        JSONObject extra = c.data.has("extra") ? new JSONObject(c.str("extra").isEmpty() ? "{}" : c.str("extra")) : new JSONObject();
        if (extra.has("email")) {
            String email = checkVerifyToken(c.str("cToken"), extra.optString("email"));
            if (byEmail(email) != null) {
                throw StubServer.fail(CODE_TAKEN, "e-mail already bound");
            }
            a.email = email;
            a.password = extra.optString("password", a.password);
            a.bindNames.put(type, email);
        } else {
            Account other = find(third(c));
            if (other != null && other != a) {
                throw StubServer.fail(CODE_TAKEN, "this account is bound elsewhere");
            }
            // the provider's nickname is not asked for: the account centre shows the channel's name
            a.bindNames.put(type, "");
        }
        a.binds.put(type, cUid(c).isEmpty() ? a.email : cUid(c));
        return loginResult(a, c);
    }

    /**
     * Save account: the guest (suid) keeps its account, and the login of the token (made by the login
     * that answered status 1) is bound to it: its binds, e-mail and password, its name, its login type and its
     * token, which the SDK keeps using; that account goes.
     */
    private JSONObject bindGuest(StubServer.Call c) throws Exception {
        Account login = byToken(c);
        Account guest = bySuid(c.str("suid"));
        if (guest == null || guest == login || guest.loginType != 0) {
            throw StubServer.fail(CODE_NO_ACCOUNT, "no such guest");
        }
        synchronized (accounts) {
            accounts.remove(login);
        }
        guest.binds.putAll(login.binds);
        guest.bindNames.putAll(login.bindNames);
        guest.email = login.email;
        guest.password = login.password;
        guest.nickName = login.nickName;
        guest.loginType = login.loginType;
        guest.token = login.token;
        return login(guest, c);
    }

    private JSONObject unbind(StubServer.Call c) throws Exception {
        Account a = byToken(c);
        int type = c.data.optInt("userType");
        if (!a.binds.containsKey(type)) {
            throw StubServer.fail(CODE_NO_ACCOUNT, "not bound");
        }
        if (!a.email.isEmpty() && c.str("cUid").equals(a.email)) {
            checkVerifyToken(c.str("cToken"), a.email);
            unbindEmail(a);
        }
        a.binds.remove(type);
        a.bindNames.remove(type);
        return loginResult(a, c).put("msg", "unbound");
    }

    /** Unbinds the e-mail; a name that changeEmail made of it goes back to the guest's or the login's own. */
    private static void unbindEmail(Account a) {
        if (a.nickName.equals(a.email)) {
            a.nickName = a.loginType == 0 ? a.suid : a.bindNames.getOrDefault(a.loginType, "");
        }
        a.email = "";
    }

    private JSONObject changeEmail(StubServer.Call c) throws Exception {
        Account a = byToken(c);
        if (!a.email.equals(c.str("oldEmail"))) {
            throw StubServer.fail(CODE_NO_ACCOUNT, "old e-mail is not bound");
        }
        checkCode(c.str("newEmail"), c.str("code"));
        a.email = c.str("newEmail");
        a.nickName = a.email;
        a.binds.replace(16, a.email);
        a.bindNames.replace(16, a.email);
        String token = newCode(16);
        verifyTokens.put(token, a.email);
        return StubServer.ok().put("nickName", a.nickName).put("verifyToken", token);
    }

    /** The accounts that logged in on the calling device, the latest login first. */
    private JSONObject retrieveAccounts(StubServer.Call c) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        synchronized (accounts) {
            for (Account a : accounts) {
                if (a.devices.containsKey(c.str("dn"))) {
                    found.add(new JSONObject().put("userType", a.loginType).put("suid", a.suid).put("nickName", a.nickName)
                            .put("roleName", a.roles.isEmpty() ? "" : a.roles.values().iterator().next().optString("roleName"))
                            .put("lastLoginTime", a.devices.get(c.str("dn")).optLong("timestamp")).put("deviceId", c.str("dn")));
                }
            }
        }
        found.sort((x, y) -> Long.compare(y.optLong("lastLoginTime"), x.optLong("lastLoginTime")));
        // the time as the player reads it: the SDK shows it as it comes
        for (JSONObject row : found) {
            row.put("lastLoginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(row.optLong("lastLoginTime"))));
        }
        return StubServer.ok().put("roleList", new JSONArray(found));
    }

    private JSONObject webLogin(StubServer.Call c) throws JSONException {
        return StubServer.ok().put("loginUrl", c.baseUrl + "page/weblogin?userType=" + c.str("userType"));
    }

    private JSONObject loginWithSecret(Account a, String password, String token, StubServer.Call c) throws Exception {
        if (a == null) {
            throw StubServer.fail(CODE_NO_ACCOUNT, "no such account");
        }
        boolean tokenOk = !token.isEmpty() && token.equals(a.token);
        if (!tokenOk && (a.password.isEmpty() || !a.password.equals(password))) {
            throw StubServer.fail(CODE_WRONG_PASSWORD, "wrong password");
        }
        return login(a, c);
    }

    /** Answers a login: records the device, and hands out the pending agreements once. */
    private JSONObject login(Account a, StubServer.Call c) throws JSONException {
        String device = c.str("dn");
        a.loggedIn = System.currentTimeMillis();
        a.devices.put(device, new JSONObject().put("id", device).put("deviceId", device).put("model", c.str("deviceMode"))
                .put("plat", c.str("plat"))
                .put("ip", "127.0.0.1").put("regionCode", "").put("timestamp", System.currentTimeMillis()));
        JSONObject answer = loginResult(a, c);
        a.firstLogin = false;
        // status 1: a login that made its account, on a device that holds a guest account (save it:
        // bindGuest binds it to the guest); an account that existed before is not offered to a guest
        return answer.put("status", a.loginType != 0 && answer.optBoolean("firstLogin") && touristsOn(device) > 0 ? 1 : 0);
    }

    /** The login answer; "bind" 1 asks a guest without a bound login to bind one. */
    private JSONObject loginResult(Account a, StubServer.Call c) throws JSONException {
        if (a.emailToken.isEmpty() && !a.email.isEmpty()) {
            a.emailToken = newCode(16);
        }
        JSONObject answer = StubServer.ok().put("suid", a.suid).put("uid", a.suid).put("accessToken", a.token)
                .put("cUid", a.binds.getOrDefault(a.loginType, "")).put("nickName", a.nickName)
                .put("username", a.loginName.isEmpty() ? a.email : a.loginName).put("pwdStatus", a.password.isEmpty() ? 0 : 1)
                .put("payBind", 0).put("firstLogin", a.firstLogin).put("status", 0).put("bind", a.binds.isEmpty() ? 1 : 0)
                .put("mailBind", a.email.isEmpty() ? 0 : 1).put("mailChangeBind", "1").put("emailToken", a.emailToken)
                .put("blurrySuid", a.suid.substring(0, 2) + "****" + a.suid.substring(a.suid.length() - 2))
                .put("accountCancellation", a.cancelling).put("fixOrderAccount", PayRoutes.hasRefunds(a.suid))
                .put("refundFixOrderPageUrl", PayRoutes.hasRefunds(a.suid) ? c.baseUrl + "pay/web?page=fixorder" : "")
                .put("pushAgr", pushAgreements(a, c));
        if (a.cancelling) {
            answer.put("logoutCreateTime", a.deletionAsked);
        }
        if (!a.agreed) {
            answer.put("agr", agreements(c));
        }
        return answer;
    }

    private JSONObject bindStatus(Account a, StubServer.Call c) throws JSONException {
        JSONObject answer = StubServer.ok();
        String[] keys = {"google", "playGame", "vk", "fb", "twitter", "line", "hms", "oppo", "gameWith", "emailLogin"};
        int[] types = {2, 21, 30, 1, 5, 8, 10, 11, 12, 16};
        for (int i = 0; i < keys.length; i++) {
            answer.put(keys[i] + "Bind", a.binds.containsKey(types[i]) ? 1 : 0)
                    .put(keys[i] + "NickName", a.bindNames.getOrDefault(types[i], ""));
        }
        return answer.put("mailBind", a.email.isEmpty() ? 0 : 1).put("mailNickName", a.email).put("mailChangeBind", "1")
                .put("pwdStatus", a.password.isEmpty() ? 0 : 1).put("pushAgr", pushAgreements(a, c));
    }

    private static JSONArray agreements(StubServer.Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (String type : AGREEMENTS) {
            list.put(new JSONObject().put("type", type).put("require", 1).put("text", type + " agreement")
                    .put("agrUrls", new JSONArray().put(c.baseUrl + "page/" + type)));
        }
        return list;
    }

    /** The account's push consents, as the account centre's protocol settings show them. */
    private static JSONArray pushAgreements(Account a, StubServer.Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (String type : PUSH_AGREEMENTS) {
            list.put(new JSONObject().put("type", type).put("text", type + " agreement").put("enable", a.push.getOrDefault(type, 1))
                    .put("agrUrls", new JSONArray().put(c.baseUrl + "page/" + type)));
        }
        return list;
    }

    /** Sends a four-digit code (the SDK's code fields take four) to the server's log. */
    private JSONObject sendCode(String email) throws StubServer.Failure {
        if (!email.contains("@")) {
            throw StubServer.fail(CODE_WRONG_CODE, "not an e-mail address");
        }
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        codes.put(email, code);
        StubServer.log("e-mail code for " + email + ": " + code);
        return StubServer.ok();
    }

    private void checkCode(String email, String code) throws StubServer.Failure {
        if (code.isEmpty() || !code.equals(codes.get(email))) {
            throw StubServer.fail(CODE_WRONG_CODE, "wrong code");
        }
        codes.remove(email);
    }

    private String checkVerifyToken(String token, String email) throws StubServer.Failure {
        String owner = verifyTokens.get(token);
        if (owner == null || !owner.equals(email)) {
            throw StubServer.fail(CODE_WRONG_CODE, "e-mail not verified");
        }
        return owner;
    }

    private static String newCode(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return code.toString();
    }

    private Account create(int loginType) {
        synchronized (accounts) {
            Account a = new Account(String.valueOf(10000001 + made++), loginType);
            accounts.add(a);
            return a;
        }
    }

    private Account emailAccount(String email) {
        Account a = byEmail(email);
        if (a == null) {
            a = create(16);
            a.email = email;
            a.nickName = email;
            a.binds.put(16, email);
            a.bindNames.put(16, email);
        }
        return a;
    }

    private interface Match {
        boolean test(Account a);
    }

    private Account first(Match match) {
        synchronized (accounts) {
            for (Account a : accounts) {
                if (match.test(a)) {
                    return a;
                }
            }
        }
        return null;
    }

    private static String third(StubServer.Call c) {
        return c.data.optInt("userType") + ":" + cUid(c);
    }

    /**
     * The provider's account id: the cUid the SDK sends, or for a login that sends only a token, the
     * account the provider gives for that token (the backend asks the provider; here the token names
     * the provider's account), or the subject of Google's ID token.
     */
    private static String cUid(StubServer.Call c) {
        boolean tokenOnly = c.str("cUid").isEmpty() && TOKEN_LOGINS.contains(c.data.optInt("userType"));
        return tokenOnly ? c.str("cToken") : googleId(c).optString("sub", c.str("cUid"));
    }

    /** The account's name: the cUid, or the e-mail of a Google ID token. */
    private static String name(StubServer.Call c) {
        return googleId(c).optString("email", cUid(c));
    }

    /**
     * The claims of the Google ID token that Google sign-in sends alone (no cUid), as a backend that
     * verifies it reads them; the stand-in's token is unsigned. Empty for the other logins.
     */
    private static JSONObject googleId(StubServer.Call c) {
        String[] parts = c.str("cToken").split("\\.");
        if (!c.str("cUid").isEmpty() || c.data.optInt("userType") != GOOGLE || parts.length < 2) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return new JSONObject();
        }
    }

    private Account find(String third) {
        return first(a -> {
            for (Map.Entry<Integer, String> bind : a.binds.entrySet()) {
                if ((bind.getKey() + ":" + bind.getValue()).equals(third)) {
                    return true;
                }
            }
            return false;
        });
    }

    private int touristsOn(String device) {
        int count = 0;
        synchronized (accounts) {
            for (Account a : accounts) {
                if (a.loginType == 0 && a.devices.containsKey(device)) {
                    count++;
                }
            }
        }
        return count;
    }

    private Account bySuid(String suid) {
        return first(a -> a.suid.equals(suid));
    }

    private Account byName(String name) {
        return name.isEmpty() ? null : first(a -> a.loginName.equals(name) || a.email.equals(name));
    }

    private Account byEmail(String email) {
        return email.isEmpty() ? null : first(a -> a.email.equals(email));
    }

    /**
     * The account of the call's accessToken; an unknown token, or one older than -Dstub.token.seconds
     * (since its login; default: no limit), answers bizCode -101 (token expired).
     */
    private Account byToken(StubServer.Call c) throws StubServer.Failure {
        String token = c.str("accessToken");
        Account a = token.isEmpty() ? null : first(x -> x.token.equals(token));
        long seconds = Long.getLong("stub.token.seconds", 0);
        if (a == null || seconds > 0 && System.currentTimeMillis() - a.loggedIn > seconds * 1000) {
            throw new StubServer.Failure(401, -101, "token expired");
        }
        return a;
    }
}
