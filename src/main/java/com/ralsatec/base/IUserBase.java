/*
 * A channel's account calls; RalsaTec.huLogin sends getChannelLoginParams to the backend together
 * with the user it verifies.
 */
package com.ralsatec.base;

import android.app.Activity;

import com.ralsatec.bean.RoleInfo;

/**
 * A channel's account calls.
 */
public interface IUserBase {
    void login(Activity activity);

    void logout(Activity activity);

    void submitRoleInfo(Activity activity, RoleInfo roleInfo, int type);

    String getChannelLoginParams();
}
