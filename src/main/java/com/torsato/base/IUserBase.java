/*
 * Channel account calls: login, logout, reporting role info with a type code, and giving the
 * channel's login parameters.
 */
package com.torsato.base;

import android.app.Activity;

import com.torsato.bean.RoleInfo;

/**
 * A torsato channel's account calls.
 */
public interface IUserBase {
    void login(Activity activity);

    void logout(Activity activity);

    void submitRoleInfo(Activity activity, RoleInfo roleInfo, int type);

    String getChannelLoginParams();
}
