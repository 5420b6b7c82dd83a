package com.ralsatec.global.bean;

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
