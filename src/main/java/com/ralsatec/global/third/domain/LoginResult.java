/*
 * Holds the outcome of a third-party login on top of Result: identity and credential fields, the
 * channel it came from, and a free-form extra map. The channel constructor and the setters that
 * return this let callers build it in a chain, as the Facebook login does with channel, token and
 * uid.
 */
package com.ralsatec.global.third.domain;

import com.ralsatec.global.domain.Result;
import com.ralsatec.global.third.ThirdChannel;

import java.util.HashMap;
import java.util.Map;

public class LoginResult extends Result {
	private String uid;
	private String accessToken;
	private long expiresIn;
	private String openId;
	private String email;
	private String phone;
	private String username;
	private String password;
	private ThirdChannel channel;
	/**
	 * Created once and final. getExtra() returns this same map, so changes made through it show up
	 * here, and putExtra with an existing key replaces the earlier value.
	 */
	private final Map<String, Object> extra = new HashMap<>();

	public LoginResult() {

	}

	/**
	 * Leaves channel null; call setChannel when the source matters.
	 */
	public LoginResult(String uid, String accessToken, long expiresIn) {
		this.uid = uid;
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public LoginResult(ThirdChannel channel) {
		this.channel = channel;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public ThirdChannel getChannel() {
		return channel;
	}

	public String getEmail() {
		return email;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void putExtra(String key, Object value) {
		extra.put(key, value);
	}

	public Object getExtra(String key) {
		return extra.get(key);
	}

	public Map<String, Object> getExtra() {
		return extra;
	}

	/**
	 * Falls back to uid when no openId was set. With openId null and uid "123", it returns "123".
	 */
	public String getOpenId() {
		return openId == null ? uid : openId;
	}

	public String getPassword() {
		return password;
	}

	public String getPhone() {
		return phone;
	}

	public String getUid() {
		return uid;
	}


	public String getUsername() {
		return username;
	}


	/**
	 * Only some setters return this for chaining; the others return void and end a chain.
	 */
	public LoginResult setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public LoginResult setChannel(ThirdChannel channel) {
		this.channel = channel;
		return this;
	}

	public void setEmail(String email) {
		this.email = email;
	}


	public LoginResult setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
		return this;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public LoginResult setUid(String uid) {
		this.uid = uid;
		return this;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
