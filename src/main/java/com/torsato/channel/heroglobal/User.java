package com.torsato.channel.heroglobal;

import android.app.Activity;
import android.util.Log;

import com.torsato.TorsaTo;
import com.torsato.base.IUserBase;
import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;

public class User implements IUserBase {
    /**
     * This tag is fixed per instance from Sdk.TAG_PRE. Reading that value loads the Sdk class.
     */
    public String TAG = Sdk.TAG_PRE + "user";
    private static volatile User instance;

    private final com.ralsatec.base.IUserBase mDelegate;

    private User(com.ralsatec.base.IUserBase userBase) {
        mDelegate = userBase;
    }

    public static User getInstance() {
        if (instance == null) {
            synchronized (User.class) {
                //如果前面释放了instance，这里就要重新New
                if (instance == null) {
                    instance = new User(Factory.getDelegateFactory().getUser());
                }
            }
        }
        return instance;
    }

    @Override
    public void login(Activity activity) {
        // Login, logout and switch-account results do not come back from these calls. They arrive
        // through SdkListener codes 3xx, 4xx and 5xx.
        mDelegate.login(activity);
    }

    @Override
    public void logout(Activity activity) {
        mDelegate.logout(activity);
    }

    @Override
    public void submitRoleInfo(Activity activity, RoleInfo roleInfo, int infoType) {
        mDelegate.submitRoleInfo(activity, roleInfo, infoType);
    }

    @Override
    public String getChannelLoginParams() {
        return mDelegate.getChannelLoginParams();
    }
    public void loginSuccess(Activity activity, String uid, String username, String token, String loginType) {
        Log.d(TAG, "loginSuccess");
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(uid);
        userInfo.setUsername(username);
        userInfo.setToken(token);
        // Any Throwable from setLoginType, including a linkage error, is swallowed. The login then
        // carries on without a login type.
        try {
            userInfo.setLoginType(loginType);
        }catch (Throwable e){

        }
        // Success is not reported directly. TorsaTo.huLogin is called with the login listener.
        // With no listener set, huLogin is not called either.
        if (TorsaTo.getInstance().getLoginListener() != null) {
            TorsaTo.huLogin(activity, userInfo, TorsaTo.getInstance().getLoginListener());
        }
    }

    public void loginFailed(String msg) {
        Log.e(TAG, "loginFailed msg:" + msg);
        if (TorsaTo.getInstance().getLoginListener() != null) {
            TorsaTo.getInstance().getLoginListener().onFailed(msg);
        }
    }

    public void loginCancel() {
        Log.d(TAG, "loginCancel");
        if (TorsaTo.getInstance().getLoginListener() != null) {
            TorsaTo.getInstance().getLoginListener().onCancel();
        }
    }

    public void switchAccountSuccess(Activity activity, String uid, String username, String token, String loginType) {
        Log.d(TAG, "switchAccountSuccess");
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(uid);
        userInfo.setUsername(username);
        userInfo.setToken(token);
        // This is the same tolerant handling of setLoginType as in loginSuccess.
        try {
            userInfo.setLoginType(loginType);
        }catch (Throwable e){

        }
        // A switch-account success goes through the same huLogin path, but with the switch-account
        // listener.
        if (TorsaTo.getInstance().getSwitchAccountListener() != null) {
            TorsaTo.huLogin(activity, userInfo, TorsaTo.getInstance().getSwitchAccountListener());
        }
    }

    public void switchAccountFailed(String msg) {
        Log.e(TAG, "switchAccountFailed msg:" + msg);
        if (TorsaTo.getInstance().getSwitchAccountListener() != null) {
            TorsaTo.getInstance().getSwitchAccountListener().onFailed(msg);
        }
    }

    public void switchAccountCancel() {
        Log.d(TAG, "switchAccountCancel");
        if (TorsaTo.getInstance().getSwitchAccountListener() != null) {
            TorsaTo.getInstance().getSwitchAccountListener().onCancel();
        }
    }

    public void logoutSuccess() {
        Log.d(TAG, "logoutSuccess");
        if (TorsaTo.getInstance().getLogoutListener() != null) {
            TorsaTo.getInstance().getLogoutListener().onSuccess();
        }
    }

    public void logoutFailed(String msg) {
        Log.e(TAG, "logoutFailed msg:" + msg);
        if (TorsaTo.getInstance().getLogoutListener() != null) {
            TorsaTo.getInstance().getLogoutListener().onFailed(msg);
        }
    }
}
