/*
 * Holds the part of a Session that is backed up to file: login name, password, last login time and
 * user id. It is stored as JSON with the one-letter keys a to d.
 */
package com.ralsatec.global.storage;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRecord implements Comparable<SessionRecord> {
	public SessionRecord(Session session) {
		loginName = session.loginName;
		password = session.password;
		sdkUserId = session.sdkUserId;
		lastLoginTime = session.lastLoginTime;

	}

	/**
	 * Missing keys become an empty string or 0 through the opt getters.
	 */
	public SessionRecord(JSONObject obj) {
		loginName = obj.optString("a");
		password = obj.optString("b");
		lastLoginTime = obj.optLong("c");
		sdkUserId = obj.optInt("d");
	}

	public String loginName;
	public String password;
	public long lastLoginTime;
	public int sdkUserId;

	/**
	 * SessionStore uses this as both the property key and the cipher key, so login names that
	 * differ only in case share one entry.
	 */
	public String getUpperLoginName() {
		return loginName == null ? "" : loginName.toUpperCase();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("a", loginName);
		obj.put("b", password);
		obj.put("c", lastLoginTime);
		obj.put("d", sdkUserId);
		return obj;
	}

	public Session toSession() {
		Session s = new Session();
		s.loginName = loginName;
		s.sdkUserId = sdkUserId;
		s.autoLogin =1;
		s.lastLoginTime = lastLoginTime;
		s.password = password;
		return s;
	}

	public String toJsonString() {
		try {
			return toJson().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Orders the most recent login first, so sorting an array puts the newest record at index 0.
	 * Records with equal times compare as 0.
	 */
	@Override
	public int compareTo(SessionRecord another) {
		if (another == null)
			return -1;
		if (lastLoginTime == another.lastLoginTime)
			return 0;
		else if (lastLoginTime > another.lastLoginTime)
			return -1;
		else
			return 1;
	}
}
