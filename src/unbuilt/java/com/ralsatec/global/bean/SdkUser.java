package com.ralsatec.global.bean;

import com.ralsatec.global.domain.LoginResult;

import java.io.Serializable;

/** One account of the login history, kept (serialized) in the "loginSwitchAccount" cache. */
public class SdkUser implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sdkUserId;
    public String cUid;
    public String accessToken;
    public int loginType;
    public String loginName;
    public String password;
    public String emailToken;
    public String thirdToken;
    public String openid;
    public String extra;
    public boolean isLatestLoginUser;
    public long lastLoginTime;
    public boolean isCommonUse;
    public boolean showDeleteImg;

    /** The cached account as a login result (suid, token, login type, name, password). */
    public LoginResult getLoginResult() {
        LoginResult result = new LoginResult();
        result.setSuid(sdkUserId);
        result.setcUid(cUid);
        result.setAccessToken(accessToken);
        result.setLoginType(loginType);
        result.setUsername(loginName);
        result.setPassWord(password);
        result.emailToken = emailToken;
        result.setExtra(extra);
        return result;
    }

    /** The fields that name the account, without its secrets. */
    public String toShortString() {
        return "SdkUser{sdkUserId=" + sdkUserId + ", loginType=" + loginType + ", loginName=" + loginName
                + ", isLatestLoginUser=" + isLatestLoginUser + ", lastLoginTime=" + lastLoginTime + "}";
    }

    @Override
    public String toString() {
        return "SdkUser{sdkUserId=" + sdkUserId + ", cUid=" + cUid + ", loginType=" + loginType + ", loginName="
                + loginName + ", openid=" + openid + ", extra=" + extra + "}";
    }
}
