package com.ralsatec.global.deep;

import com.ralsatec.global.domain.RoleInfo;

/**
 * The role chosen in AuthLoginChooseDialog.
 */
public interface IAuthConfirmListener {
    void confirm(RoleInfo roleInfo);
}
