/*
 * Adds the verifyCode field to the base Result parsing; optString yields an empty string when the
 * key is absent.
 */
package com.ralsatec.global.verify;

import com.ralsatec.global.domain.Result;

import org.json.JSONObject;

public class VerifyCodeResult extends Result {
	private String verifyCode;

	public String getVerifyCode() {
		return verifyCode;
	}

	@Override
	public void parseJson(JSONObject jsonObject) {
		super.parseJson(jsonObject);
		verifyCode = jsonObject.optString("verifyCode");
	}
}
