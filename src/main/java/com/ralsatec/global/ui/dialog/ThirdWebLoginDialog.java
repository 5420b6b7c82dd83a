/*
 * Web dialog that loads a third-party login page given by the caller. When the base class reports
 * the exit URL, the access_token query value is wrapped in a LoginResult for the login channel and
 * passed to the listener. The top dialog is then closed. If the dialog is destroyed before a
 * success was reported, the listener gets a cancel instead.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.net.Uri;

import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

/**
 * 第三方登录弹窗
 */
public class ThirdWebLoginDialog extends BaseWebDialog {

    private OnLoginListener loginListener;
    /**
     * Replaced in initData by the "login_plat" parameter.
     */
    private ThirdChannel channel = ThirdChannel.GAMEWITH;
    /**
     * Set only after onLoginSucceed, so onDestroy reports a cancel only when no success was
     * delivered.
     */
    private boolean loginSucceeded;

    public ThirdWebLoginDialog(Activity context) {
        super(context);
    }

    @Override
    protected void onOrderNumUrl(String url) {
        // no need
    }

    @Override
    protected void onUltraUrl(String url) {
        // no need
    }

    @Override
    protected void onExitUrl(final String url) {
        // 返回登录信息，并退出该窗口
        CommonUtils.runOnMainThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    if (loginListener != null) {
                        Logger.d("ThirdWebLoginDialog call url success  ...");
                        Uri uri = Uri.parse(url);
                        // Uri.getQueryParameter gives null when the exit URL carries no
                        // access_token, and that null is passed on as it is.
                        String accessToken = uri.getQueryParameter("access_token");
                        LoginResult loginResult = new LoginResult(channel);
                        loginResult.setAccessToken(accessToken);
                        // Twitter results also carry a "version" extra of "v3".
                        if (channel == ThirdChannel.TWITTER) {
                            String version = "v3";
                            loginResult.putExtra("version", version);
                        }
                        loginListener.onLoginSucceed(channel, loginResult);
                        loginSucceeded = true;
                    }
                    // Closes even when no listener was supplied.
                    DialogStack.dismissTopAndShowNext(activity);
                } catch (Exception ex) {
                    ErrorUtils.printExceptionInfo(ex);
                }
            }
        });
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // Sets the inherited url field from the "loginUrl" parameter.
        url = (String) getDataParam("loginUrl");
        loginListener = (OnLoginListener) getDataParam("login_listener");
        channel = (ThirdChannel) getDataParam("login_plat");
        Logger.d("ThirdWebLoginDialog  loginUrl:" + url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("ThirdWebLoginDialog onDestroy ...");
        // Covers every close without a reported success, such as the user dismissing the page
        // before the exit URL is reached.
        if (loginListener != null && !loginSucceeded) {
            loginListener.onLoginCancel(channel);
        }
    }
}
