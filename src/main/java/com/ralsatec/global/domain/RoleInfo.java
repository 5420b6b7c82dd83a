/*
 * A plain holder of five String values, all null until set, including roleLevel, which is kept as
 * text rather than a number.
 */
package com.ralsatec.global.domain;

/** The game role that the player plays, as reported by the game. */
public class RoleInfo {
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;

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

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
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

    @Override
    public String toString() {
        // Fields that were never set appear as "null" in the text, for example roleLevel=null.
        return "RoleInfo{roleId=" + roleId + ", roleName=" + roleName + ", roleLevel=" + roleLevel + ", serverId="
                + serverId + ", serverName=" + serverName + "}";
    }
}
