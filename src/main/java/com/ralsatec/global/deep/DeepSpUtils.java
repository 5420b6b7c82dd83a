/*
 * Stores roles in one private SharedPreferences file, one entry per role, keyed by roleId, with
 * the role's five fields as a JSON string. saveDeepRoleInfo writes through toJson, so a second
 * save with the same roleId replaces the first. getDeepRoleInfo and getAllDeepRoleInfo read
 * entries back through parseRoleInfo, which turns unreadable values into null.
 */
package com.ralsatec.global.deep;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeepSpUtils {

    /**
     * Empty input or invalid JSON gives null. optString turns a missing field into an empty string
     * instead of failing.
     */
    private static RoleInfo parseRoleInfo(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(value);
            RoleInfo info = new RoleInfo();
            info.setRoleId(obj.optString("roleId"));
            info.setRoleName(obj.optString("roleName"));
            info.setRoleLevel(obj.optString("roleLevel"));
            info.setServerId(obj.optString("serverId"));
            info.setServerName(obj.optString("serverName"));
            return info;
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Returns null when the file holds no entries. Entries that fail to parse are skipped, so the
     * list can still be empty. If an error breaks the loop, the roles gathered so far are
     * returned.
     */
    public synchronized static List<RoleInfo> getAllDeepRoleInfo(Context context) {
        Map<String, ?> dataMap = getSharedPreferences(context).getAll();
        if (dataMap != null && !dataMap.isEmpty()) {
            List<RoleInfo> infoList = null;
            try {
                infoList = new ArrayList<>();
                for (Map.Entry<String, ?> entry : dataMap.entrySet()) {
                    String key = entry.getKey();
                    // The cast expects every stored value to be a String, as saveDeepRoleInfo
                    // writes it. A value of another type throws, and the catch below ends the
                    // loop.
                    String value = (String) entry.getValue();
                    RoleInfo info = parseRoleInfo(value);
                    if (info != null) {
                        infoList.add(info);
                    }
                }
                return infoList;
            } catch (Throwable th) {
                Logger.e("DeepSpUtils", "getAllDeepRoleInfo: " + th.getMessage());
                return infoList;
            }
        }
        return null;
    }

    public static RoleInfo getDeepRoleInfo(Context context, String roleId) {
        if (!TextUtils.isEmpty(roleId)) {
            // A missing key reads as an empty string, which parseRoleInfo turns into null.
            String value = getSharedPreferences(context).getString(roleId, "");
            Logger.d("DeepSpUtils", "getDeepRoleInfo: " + value);
            return parseRoleInfo(value);
        }
        return null;
    }

    /**
     * All readers and writers share this one fixed file name, opened in MODE_PRIVATE.
     */
    public synchronized static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("deepultradata", Context.MODE_PRIVATE);
    }

    /**
     * A role without a roleId is logged and not saved, because the id is the key. apply updates
     * the in-memory copy at once and writes to disk in the background.
     */
    public synchronized static void saveDeepRoleInfo(Context context, RoleInfo inRoleInfo) {
        if (inRoleInfo != null && !TextUtils.isEmpty(inRoleInfo.getRoleId())) {
            SharedPreferences sp = getSharedPreferences(context);
            SharedPreferences.Editor edit = sp.edit();
            String value = toJson(inRoleInfo);
            Logger.d("DeepSpUtils", "saveDeepRoleInfo: " + value);
            edit.putString(inRoleInfo.getRoleId(), value);
            edit.apply();
        } else {
            Logger.d("DeepSpUtils", "saveDeepRoleInfo: roleInfo is null or roleId is empty");
        }
    }

    /**
     * Null gives an empty string. A null field is left out, since JSONObject.put with a null value
     * removes the key, and parseRoleInfo later reads that field as an empty string.
     */
    private static String toJson(RoleInfo roleInfo) {
        if (roleInfo == null) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("roleId", roleInfo.getRoleId());
            jsonObject.put("roleName", roleInfo.getRoleName());
            jsonObject.put("roleLevel", roleInfo.getRoleLevel());
            jsonObject.put("serverId", roleInfo.getServerId());
            jsonObject.put("serverName", roleInfo.getServerName());
            return jsonObject.toString();
        } catch (Throwable th) {
        }
        return "";
    }
}
