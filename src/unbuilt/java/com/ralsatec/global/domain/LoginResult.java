package com.ralsatec.global.domain;

import org.json.JSONObject;

/**
 * The SDK account after a login or bind. Callers often pre-fill it (loginType, thirdLoginRet, extra,
 * username) before the request; parseJson only overwrites the fields present in the answer.
 * loginType is set on the client. The raw answer goes to the game as "krd_data".
 */
public class LoginResult extends Result {
    public String suid;
    private String accessToken;
    private String uid;
    private String cUid;
    private String nickName;
    public String username;
    public String passWord;
    private int pwdStatus;
    private int payBind;
    private int status;
    private int bind;
    private int mailBind;
    private String mailChangeBind;
    public String emailToken;
    private int emailPdLoginRisk;
    private String blurrySuid;
    private boolean firstLogin;
    private boolean fixOrderAccount;
    private String refundFixOrderPageUrl;
    private long logoutCreateTime;
    private String extra;
    public int loginType;
    public boolean isAccountCancellation;
    private com.ralsatec.global.third.domain.LoginResult thirdLoginRet;
    private ProtocolResult protocolResult = new ProtocolResult();
    private PushProtocolResult pushProtocolResult = new PushProtocolResult();
    private String loginJsonString;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        loginJsonString = json.toString();
        if (json.has("suid")) {
            suid = json.optString("suid");
        }
        if (json.has("accessToken")) {
            accessToken = json.optString("accessToken");
        }
        if (json.has("uid")) {
            uid = json.optString("uid");
        }
        if (json.has("cUid")) {
            cUid = json.optString("cUid");
        }
        if (json.has("nickName")) {
            nickName = json.optString("nickName");
        }
        if (json.has("username")) {
            username = json.optString("username");
        }
        if (json.has("pwdStatus")) {
            pwdStatus = json.optInt("pwdStatus");
        }
        if (json.has("payBind")) {
            payBind = json.optInt("payBind");
        }
        if (json.has("status")) {
            status = json.optInt("status");
        }
        if (json.has("bind")) {
            bind = json.optInt("bind");
        }
        if (json.has("mailBind")) {
            mailBind = json.optInt("mailBind");
        }
        if (json.has("mailChangeBind")) {
            mailChangeBind = json.optString("mailChangeBind");
        }
        if (json.has("emailToken")) {
            emailToken = json.optString("emailToken");
        }
        if (json.has("emailPdLoginRisk")) {
            emailPdLoginRisk = json.optInt("emailPdLoginRisk");
        }
        if (json.has("blurrySuid")) {
            blurrySuid = json.optString("blurrySuid");
        }
        if (json.has("firstLogin")) {
            firstLogin = json.optBoolean("firstLogin");
        }
        if (json.has("fixOrderAccount")) {
            fixOrderAccount = json.optBoolean("fixOrderAccount");
        }
        if (json.has("refundFixOrderPageUrl")) {
            refundFixOrderPageUrl = json.optString("refundFixOrderPageUrl");
        }
        if (json.has("logoutCreateTime")) {
            logoutCreateTime = json.optLong("logoutCreateTime");
        }
        if (json.has("accountCancellation")) {
            isAccountCancellation = json.optBoolean("accountCancellation");
        }
        if (json.has("agr")) {
            protocolResult = ProtocolResult.parseJson(json.optJSONArray("agr"));
            protocolResult.setAccessToken(accessToken);
        }
        if (json.has("pushAgr")) {
            pushProtocolResult = PushProtocolResult.parseJson(json.optJSONArray("pushAgr"));
            pushProtocolResult.setAccessToken(accessToken);
        }
    }

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getcUid() {
        return cUid;
    }

    public void setcUid(String cUid) {
        this.cUid = cUid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public int getPwdStatus() {
        return pwdStatus;
    }

    public void setPwdStatus(int pwdStatus) {
        this.pwdStatus = pwdStatus;
    }

    public int getPayBind() {
        return payBind;
    }

    public void setPayBind(int payBind) {
        this.payBind = payBind;
    }

    public int getStatus() {
        return status;
    }

    public int getBind() {
        return bind;
    }

    public int getMailBind() {
        return mailBind;
    }

    public void setMailBind(int mailBind) {
        this.mailBind = mailBind;
    }

    public String getMailChangeBind() {
        return mailChangeBind;
    }

    public String getEmailToken() {
        return emailToken;
    }

    public int getEmailPdLoginRisk() {
        return emailPdLoginRisk;
    }

    public String getBlurrySuid() {
        return blurrySuid;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public boolean isFixOrderAccount() {
        return fixOrderAccount;
    }

    public String getRefundFixOrderPageUrl() {
        return refundFixOrderPageUrl;
    }

    public void setRefundFixOrderPageUrl(String refundFixOrderPageUrl) {
        this.refundFixOrderPageUrl = refundFixOrderPageUrl;
    }

    public long getLogoutCreateTime() {
        return logoutCreateTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public boolean isAccountCancellation() {
        return isAccountCancellation;
    }

    public void setAccountCancellation(boolean accountCancellation) {
        this.isAccountCancellation = accountCancellation;
    }

    public com.ralsatec.global.third.domain.LoginResult getThirdLoginRet() {
        return thirdLoginRet;
    }

    public void setThirdLoginRet(com.ralsatec.global.third.domain.LoginResult thirdLoginRet) {
        this.thirdLoginRet = thirdLoginRet;
    }

    /** The agreements to confirm after this login; never null. */
    public ProtocolResult getProtocolResult() {
        return protocolResult;
    }

    public PushProtocolResult getPushProtocolResult() {
        return pushProtocolResult;
    }

    /** The answer as the server sent it. */
    public String getLoginJsonString() {
        return loginJsonString;
    }
}
