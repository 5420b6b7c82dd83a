/*
 * Holds one logged-in user as strings plus a first-login flag, each reached through a getter and
 * setter.
 */
package com.ralsatec.bean;

/**
 * The logged-in user that the login listeners receive.
 */
public class UserInfo {
    private String uid;
    private String username;
    /**
     * Kept as given; this class neither checks nor hides it.
     */
    private String token;
    private String loginType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    /**
     * False until set; the getter is isFirstLogin but the setter is setIsFirstLogin, so callers
     * must use that exact name.
     */
    private boolean isFirstLogin;

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public void setIsFirstLogin(boolean isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }
}
