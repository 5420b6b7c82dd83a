/*
 * Holds one role entry parsed from a JSON object: user type, role name, user id, nickname, last
 * login time and device id. fillFromJson overwrites every field each time it is called.
 */
package com.ralsatec.global.user;

import org.json.JSONObject;

public class RoleInfo2 {
    private String suid;
    private String deviceId;
    private String lastLoginTime;
    private int userType;
    private String roleName;
    private String nickName;

    public void fillFromJson(JSONObject obj) {
        try {
            // userType falls back to 0 when absent or not numeric. The optString reads give empty
            // strings for missing keys, so the getters never return null after a fill.
            userType = obj.optInt("userType", 0);
            roleName = obj.optString("roleName");
            suid = obj.optString("suid");
            nickName = obj.optString("nickName");
            lastLoginTime = obj.optString("lastLoginTime");
            deviceId = obj.optString("deviceId");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getNickName() {
        return nickName;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getSuid() {
        return suid;
    }

    public int getUserType() {
        return userType;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }
}
