/*
 * Holds the role details the game submits, as plain strings with a getter and setter each;
 * RoleInfoUtil keeps the last one, and its getters read roleId, roleName, serverId and serverName
 * from it.
 */
package com.ralsatec.bean;

/**
 * The game's role, as submitted after login.
 */
public class RoleInfo {
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * Levels are kept as strings, so no number range is enforced here; a level such as 12 arrives
     * as "12".
     */
    private String roleLevel;
    private String vipLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }
}
