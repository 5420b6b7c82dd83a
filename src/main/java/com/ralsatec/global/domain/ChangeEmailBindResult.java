/*
 * parseJson lets Result read its common fields first and then keeps the nickname and verification
 * token from the answer.
 */
package com.ralsatec.global.domain;

import org.json.JSONObject;

/** Answer of the change-bound-e-mail request. */
public class ChangeEmailBindResult extends Result {
    private String nickName;
    private String verifyToken;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // optString gives "" for a missing key, so neither field is null after parsing.
        nickName = json.optString("nickName");
        verifyToken = json.optString("verifyToken");
    }

    public String getNickName() {
        return nickName;
    }

    public String getVerifyToken() {
        return verifyToken;
    }
}
