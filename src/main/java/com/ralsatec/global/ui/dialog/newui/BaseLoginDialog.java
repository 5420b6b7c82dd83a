/*
 * Starts each login method offered by the login dialogs and reacts to its outcome.
 * Account-password, SUID-password and email login open a separate dialog through the dialog stack.
 * Other channels go to the third-party controller with this dialog as the listener, after the
 * progress indicator is shown. Every entry point shares one 1500 ms click throttle and records the
 * chosen type in a shared static before starting. loginPending marks that the user has left for
 * another screen: onResume then closes the progress after a delay, while the cancel, fail and
 * success callbacks clear the flag and drop that delayed close.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.login.CacheAutoLogin;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.AccountPsdLogin;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.SuidPsdLogin;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ConstantUtils;

/**
 * 描述: 基础登录弹窗
 */
public abstract class BaseLoginDialog extends BaseFullscreenDialog implements OnLoginListener {

    /**
     * Time of the last accepted click. It is shared by every login entry point, so a tap on one
     * method also blocks a different method for 1500 ms.
     */
    private long lastClickTime = 0L;

    /**
     * 等待第三方返回登录结果
     */
    private boolean loginPending = false;

    /**
     * 关闭等待框
     */
    private Runnable closeProgressRunnable = new Runnable() {
        @Override
        public void run() {
            closeProgress();
        }
    };

    public BaseLoginDialog(Activity activity) {
        super(activity);
    }

    /**
     * Email login skips the third-party controller: it records the type, marks the login pending
     * and opens the email-password dialog on top, carrying the address.
     */
    protected void loginWithEmail(String email) {
        // 过滤快速点击
        if (!isRapidClick(System.currentTimeMillis())) {
            ThirdChannel channel = ThirdChannel.EMAIL_LOGIN;
            // 记录一下当前点击的登录类型
            ConstantUtils.sClickedLoginType = channel.getValueInt();
            DataAnalyzeUtils.chooseLoginType(activity, "1", channel.getTag(), "0");
            loginPending = true;
            ConstantUtils.sdkAutoCallLogin = true;
            DialogStack.createAndShowDialog(
                    activity,
                    EmailPasswordLoginNewDialog.class,
                    DialogStack.createParams()
                            .add("key_email", email)
                            .add("isEmailPassWordLogin", Boolean.TRUE),
                    false
            );
        }
    }

    private void loginWithSuidPsd() {
        // 过滤快速点击
        if (!isRapidClick(System.currentTimeMillis())) {
            // 记录一下当前点击的登录类型
            ConstantUtils.sClickedLoginType = ThirdChannel.SUID_PSD_LOGIN.getValueInt();
            DataAnalyzeUtils.chooseLoginType(activity, "1", "SUID", "0");
            loginPending = true;
            ConstantUtils.sdkAutoCallLogin = true;
            // The SUID dialog reports back through this listener, and the result goes to the
            // cached-login handler tagged with the SUID channel.
            DialogStack.createAndShowDialog(
                    activity,
                    SuidPsdLogin.class,
                    DialogStack.createParams().add("from_page", Integer.valueOf(1))
                            .add("login_listener", new OnResultListener() {

                                @Override
                                public void onResult(Intent intent) {
                                    CacheAutoLogin.handleLoginResultForContext(activity, intent, ThirdChannel.SUID_PSD_LOGIN.getTag());
                                }
                            }),
                    false
            );
        }
    }

    /**
     * 登录按钮点击
     */
    private void loginWithAccountPsd() {
        // 过滤快速点击
        if (!isRapidClick(System.currentTimeMillis())) {
            // 记录一下当前点击的登录类型
            ConstantUtils.sClickedLoginType = ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt();
            DataAnalyzeUtils.chooseLoginType(activity, "1", "account", "0");
            loginPending = true;
            ConstantUtils.sdkAutoCallLogin = true;
            DialogStack.createAndShowDialog(
                    activity,
                    AccountPsdLogin.class,
                    DialogStack.createParams().add("from_page", Integer.valueOf(1))
                            .add("login_listener", new OnResultListener() {

                                @Override
                                public void onResult(Intent intent) {
                                    CacheAutoLogin.handleLoginResultForContext(activity, intent, ThirdChannel.ACCOUNT_PSD_LOGIN.getTag());
                                }
                            }),
                    false
            );
        }
    }


    /**
     * The two password channels open their own dialogs; any other channel goes to loginThird, with
     * the progress indicator shown.
     */
    protected void login(ThirdChannel channel) {
        if (channel == ThirdChannel.ACCOUNT_PSD_LOGIN) {
            loginWithAccountPsd();
        } else if(channel == ThirdChannel.SUID_PSD_LOGIN) {
            loginWithSuidPsd();
        } else {
            loginThird(channel, true);
        }
    }

    private void loginThird(ThirdChannel channel, boolean showWaitingIndicator) {
        // 过滤快速点击
        if (isRapidClick(System.currentTimeMillis())) {
            return;
        }
        ConstantUtils.sClickedLoginType = channel.getValueInt();
        if (showWaitingIndicator) {
            showProgress();
        }
        // VKID does not set loginPending, so returning to this screen after it does not schedule
        // the delayed progress close in onResume.
        if (channel != ThirdChannel.VKID) {
            loginPending = true;
        }
        DataAnalyzeUtils.chooseLoginType(activity, "1", channel.getTag(), "0");

        // The outcome comes back to this dialog through onLoginCancel, onLoginFailed or
        // onLoginSucceed.
        ThirdController.loginThird(activity, channel, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a resume after a login has left this screen closes the progress, 1000 ms later. A
        // login callback arriving within that second removes the pending close itself.
        if (loginPending) {
            loginPending = false;
            // 延迟关闭等待框
            handler.postDelayed(closeProgressRunnable, 1000);
        }
    }

    /**
     * 检测是不是快速点击事件
     */
    private boolean isRapidClick(long timeMillis) {
        // Example: a click accepted at 10000 ms. A click at 11000 is rejected and does not move
        // lastClickTime, so a click at 11600 (1600 ms after 10000) is accepted.
        if (timeMillis - lastClickTime < 1500) {
            return true;
        }
        lastClickTime = timeMillis;
        return false;
    }

    /** No account can be recovered: says so, as the account centre does. */
    protected void handleNoAccounts() {
        showDialogToast(getString(R.string.hg_sdk_account_center_recover_empty));
    }

    /**
     * 第三方登录取消回调
     */
    @Override
    public void onLoginCancel(ThirdChannel channel) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", "cancel");
        loginPending = false;
        // The delayed close from onResume is removed because the progress is closed right here.
        handler.removeCallbacks(closeProgressRunnable);
        showToast(getString(R.string.hg_str_login_cancle));
        closeProgress();
    }

    /**
     * 第三方登录失败回调
     */
    @Override
    public void onLoginFailed(ThirdChannel channel, String msg) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", msg);
        loginPending = false;
        handler.removeCallbacks(closeProgressRunnable);
        showToast(msg);
        closeProgress();
    }

    /**
     * 第三方登录成功回调
     */
    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult loginResult) {
        // On success the progress stays up: closeProgress is not called and the delayed close is
        // removed, and the rest of the login is handed to LoginFlow with this dialog passed along.
        loginPending = false;
        handler.removeCallbacks(closeProgressRunnable);
        LoginFlow.thirdPartyLogin(activity, channel, loginResult, this, false);
    }

}
