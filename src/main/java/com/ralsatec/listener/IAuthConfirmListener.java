package com.ralsatec.listener;

import com.ralsatec.bean.RoleInfo;

/**
 * The role chosen in the role dialog.
 */
public interface IAuthConfirmListener {
    void confirm(RoleInfo roleInfo);
}
