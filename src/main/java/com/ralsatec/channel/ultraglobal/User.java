/*
 * Implements the platform's user contract on top of SDKManager. login starts the manager's login
 * flow and startCheckLogin turns the resulting Intent into a success, failure or cancel
 * notification. logout and submitRoleInfo forward to the manager. The singleton keeps the most
 * recent UserInfo, replaced on each login or account switch. Sdk also calls into this class for
 * switch-account results, for the bind flow's login listener and for logout events.
 */
package com.ralsatec.channel.ultraglobal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralsatec.base.IUserBase;
import com.ralsatec.base.NotifierTemplate;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.third.ThirdChannel;

public class User implements IUserBase {

  public String TAG = Sdk.TAG_PRE + "user";

  private static volatile User instance = null;

  /**
   * Holds the last user built by loginSuccess or switchAccountSuccess; null until one of them
   * runs.
   */
  private UserInfo userInfo = null;

  private User() {

  }

  @Override
  public void login(final Activity activity) {
    Log.d(TAG, "login");
    try {
      // The manager's result Intent is handed to startCheckLogin, the same path Sdk uses for
      // logins that come out of the bind flow.
      SDKManager.startLogin(activity, new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          startCheckLogin(activity, intent);
        }
      }, true);
    } catch (Exception e) {
      ErrorUtils.printExceptionInfo(e);
    }
  }

  /**
   * Unlike the switch-account handling in Sdk, every state other than 0 and -2 counts as a cancel
   * here. For example, a missing state key gives -1 and reports loginCancel, while state 0 with
   * uid and token extras reports loginSuccess with an empty username.
   */
  public void startCheckLogin(Activity activity, Intent intent) {
    if (intent == null) {
      loginFailed("登录失败：result is null");
      return;
    }
    int state = intent.getIntExtra("state", -1);
    if (state == 0) {
      String uid = intent.getStringExtra("uid");
      String token = intent.getStringExtra("token");
      int userType = intent.getIntExtra("userType", -1);
      boolean firstLogin = intent.getBooleanExtra("firstLogin", false);
      loginSuccess(activity, uid, "", token, userType, firstLogin);
    } else if (state == -2) {
      String msg = intent.getStringExtra("msg");
      loginFailed(msg);
    } else {
      loginCancel();
    }
  }

  @Override
  public void logout(Activity activity) {
    Log.d(TAG, "logout");
    try {
      // logoutSuccess is reported only after loginOut returns normally; if loginOut throws, the
      // exception is logged and no logout callback is sent.
      SDKManager.loginOut(activity);
      logoutSuccess();
    } catch (Exception e) {
      ErrorUtils.printExceptionInfo(e);
    }
  }

  @Override
  public String getChannelLoginParams() {
    return null;
  }

  @Override
  public void submitRoleInfo(Activity activity, RoleInfo roleInfo, int gameSubmitRoleInfoType) {
    Log.d(TAG, "submitRoleInfo");

    try {
      // The role is stored through RoleInfoUtil for every submit type. Only type 1 also copies
      // role id, name, level and server id and name into the SDK's RoleInfo and passes it to the
      // manager.
      RoleInfoUtil.setRoleInfo(roleInfo);
      if (gameSubmitRoleInfoType == 1) {
        com.ralsatec.global.domain.RoleInfo ri = new com.ralsatec.global.domain.RoleInfo();
        ri.setRoleId(roleInfo.getRoleId());
        ri.setRoleName(roleInfo.getRoleName());
        ri.setRoleLevel(roleInfo.getRoleLevel());
        ri.setServerId(roleInfo.getServerId());
        ri.setServerName(roleInfo.getServerName());
        SDKManager.setRoleInfo(activity, ri);
      }
    } catch (Exception e) {
      ErrorUtils.printExceptionInfo(e);
    }

  }

  /**
   * A fresh UserInfo replaces the stored one. A failed login-type mapping is swallowed, so
   * loginSuccess is still sent with that field unset.
   */
  public void loginSuccess(Activity activity, String uid, String username, String token, int userType, boolean firstLogin) {
    userInfo = new UserInfo();
    userInfo.setUid(uid);
    userInfo.setUsername(username);
    userInfo.setToken(token);
    userInfo.setIsFirstLogin(firstLogin);
    try {
      userInfo.setLoginType(ThirdChannel.getLoginType(userType));
    } catch (Throwable throwable) {
    }
    NotifierTemplate.loginSuccess(activity, userInfo);
  }

  public void loginFailed(String msg) {
    NotifierTemplate.loginFailed(msg);
  }

  public void loginCancel() {
    NotifierTemplate.loginCancel();
  }

  /**
   * Builds the user the same way as loginSuccess but notifies switchAccountSuccess instead.
   */
  public void switchAccountSuccess(Activity activity, String uid, String username, String token, int userType, boolean firstLogin) {
    userInfo = new UserInfo();
    userInfo.setUid(uid);
    userInfo.setUsername(username);
    userInfo.setToken(token);
    userInfo.setIsFirstLogin(firstLogin);
    try {
      userInfo.setLoginType(ThirdChannel.getLoginType(userType));
    } catch (Throwable throwable) {
    }
    NotifierTemplate.switchAccountSuccess(activity, userInfo);
  }

  public void switchAccountFailed(String msg) {
    NotifierTemplate.switchAccountFailed(msg);
  }

  public void switchAccountCancel() {
    NotifierTemplate.switchAccountCancel();
  }

  public void logoutSuccess() {
    NotifierTemplate.logoutSuccess();
  }

  public void logoutFailed(String msg) {
    NotifierTemplate.logoutFailed(msg);
  }

  public static User getInstance() {
    if (instance == null) {
      synchronized (User.class) {
        if (instance == null) {
          instance = new User();
        }
      }
    }
    return instance;
  }

}
