/*
 * Adds the verifyToken field to the base Result parsing; a missing key leaves an empty string,
 * since optString returns one.
 */
package com.ralsatec.global.verify;

import com.ralsatec.global.domain.Result;

import org.json.JSONObject;

/**
 * @Description : 校验token 返回结果
 */
public class VerifyTokenResult extends Result {

	private String verifyToken;

	public String getVerifyToken() {
		return verifyToken;
	}

	@Override
	public void parseJson(JSONObject json) {
		super.parseJson(json);
		verifyToken = json.optString("verifyToken");
	}

}
