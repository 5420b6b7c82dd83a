/*
 * Serializable holder for one account's login state, copied to and from SessionRecord by
 * SessionStore.
 */
package com.ralsatec.global.storage;

import java.io.Serializable;

public class Session implements Serializable {

	/** 最后一次进行登陆操作的时间 */
	public long lastLoginTime;
	public int loginCount;

	/** sdk用户ID */
	public int sdkUserId;
	/**
	 * 账号登陆名
	 */
	public String loginName;

	/**
	 * 登录密码
	 */
	public String password;


	/**
	 * SessionRecord.toSession sets this to 1 for every restored account.
	 */
	public int autoLogin;

	public String timestamp;

	public String newPassword;

	/**
	 * Lists every field, the password included.
	 */
	@Override
	public String toString() {
		return "Session [sdkUserId=" + sdkUserId + ", loginName=" + loginName
				+ ", password=" + password + ", autoLogin=" + autoLogin
				+ ", timestamp=" + timestamp + ", lastLoginTime="
				+ lastLoginTime + ", newPassword=" + newPassword
				+ ", loginCount=" + loginCount + "]";
	}

}
