/*
 * Keeps one static RoleInfo reference shared by the whole process; setRoleInfo replaces it, and
 * the id and name getters return "" instead of throwing while none has been set.
 */
package com.ralsatec.channel.ultraglobal;

import com.ralsatec.bean.RoleInfo;

/**
 * The role last submitted to this channel, which its orders carry.
 */
public class RoleInfoUtil {
    private static RoleInfo roleInfo;

    public static RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public static void setRoleInfo(RoleInfo info) {
        // Stores the caller's object itself, so later changes to that object show up here.
        roleInfo = info;
    }

    public static String getRoleId() {
        return roleInfo == null ? "" : roleInfo.getRoleId();
    }

    public static String getRoleName() {
        return roleInfo == null ? "" : roleInfo.getRoleName();
    }

    public static String getServerId() {
        return roleInfo == null ? "" : roleInfo.getServerId();
    }

    public static String getServerName() {
        return roleInfo == null ? "" : roleInfo.getServerName();
    }
}
