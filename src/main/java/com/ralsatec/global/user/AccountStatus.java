/*
 * Reads an account-status reply, adding two flags to the common Result fields: whether the email
 * exists and whether a password is set.
 */
package com.ralsatec.global.user;

import com.ralsatec.global.domain.Result;

import org.json.JSONObject;

public class AccountStatus extends Result {
    private boolean emailExist;
    private boolean hasPwd;

    public boolean getEmailExist(){
        return emailExist;
    }
    public boolean getHasPwd(){
        return hasPwd;
    }

    @Override
    public void parseJson(JSONObject object) {
        super.parseJson(object);
        // A flag is true only when the field is exactly the string "1". Any other value, or a
        // missing field, gives false.
        emailExist = object.optString("emailExist").equals("1");
        hasPwd = object.optString("hasPwd").equals("1");
    }
}
