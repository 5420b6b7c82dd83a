/*
 * Receives the role picked in the role dialog and passes its role and server ids, with the helper
 * and activity held by the owning ShowChooseDialogTask, on to BSchemeHelper2.callFunction; a null
 * role does nothing.
 */
package com.ralsatec.compat;

import com.ralsatec.bean.RoleInfo;
import com.ralsatec.listener.IAuthConfirmListener;

public class AuthConfirmCallback implements IAuthConfirmListener {
    public final ShowChooseDialogTask task;

    public AuthConfirmCallback(ShowChooseDialogTask task) {
        this.task = task;
    }

    @Override
    public void confirm(RoleInfo roleInfo) {
        if (roleInfo == null) {
            return;
        }

        String roleId = roleInfo.getRoleId();
        String serverId = roleInfo.getServerId();
        BSchemeHelper2.invokeCallFunction(task.helper, task.activity, roleId, serverId);
    }
}
