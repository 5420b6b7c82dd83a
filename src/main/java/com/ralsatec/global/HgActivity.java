/*
 * Hosts the SDK's login, account-center, payment, binding and tip flows in one activity, chosen by
 * the integer "type" extra that the static launch methods put on the intent, plus optional "data",
 * "third", "params", "isOut" and "cpUid" extras. onCreate maps each type to a call that shows a
 * dialog or page on top of this activity, and the lifecycle callbacks pass results, new intents,
 * pause, resume and permission results on to DialogStack, ThirdController and ActivityPageStack.
 * The field actionType is the state these parts share: onCreate sets it, dialog callbacks and
 * tryAutoLogin may overwrite it, and onDestroy reads it to choose which result, if any, to report.
 * After a successful login flow, onDestroy can start this activity again as type 14 to show the
 * success tip, and that instance reports the login result when it closes.
 */
package com.ralsatec.global;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LanguageHelper;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.callback.ActivityCallback;
import com.ralsatec.global.config.ConfigHolder;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.login.CacheAutoLogin;
import com.ralsatec.global.login.LoginNoUiManager;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.loginstep.LoginStep;
import com.ralsatec.global.loginstep.LoginStepRegistry;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.ui.dialog.AccountCancellatingTipDialog;
import com.ralsatec.global.ui.dialog.AccountPsdLogin;
import com.ralsatec.global.ui.dialog.LoginSucceedTip;
import com.ralsatec.global.ui.dialog.SuidPsdLogin;
import com.ralsatec.global.ui.dialog.XsollaIndexDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.AccountCenterNewDialog;
import com.ralsatec.global.ui.dialog.newui.AccountCenterSUIDPwdDialog;
import com.ralsatec.global.ui.layout.PayIndexLayout;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;

/**
 * The type Hg activity.
 */
public class HgActivity extends BaseActivity implements ActivityCallback {
    public static boolean sLoginActive;
    public static boolean suidLoginFlag;

    /**
     * Page type from the "type" extra; onDestroy switches on its value at that point, so any later
     * rewrite changes what gets reported.
     */
    private int actionType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to the dialog stack first, then the third-party controller, then the
        // page stack.
        DialogStack.dispatchActivityResult(this, requestCode, resultCode, data);
        ThirdController.onActivityResult(this, requestCode, resultCode, data);
        ActivityPageStack.dispatchActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the top page consumes back, the activity stays open; otherwise finishing leads to
        // onDestroy and its result reporting.
        if (ActivityPageStack.topHandlesBack(this)) {
            return;
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialogStack.dispatchConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();
        if (null == mIntent) {
            finish();
            return;
        }
        // -1 is the default for a missing extra, so an intent without a type closes at once;
        // onDestroy then reaches the default branch and reports nothing.
        actionType = mIntent.getIntExtra("type", -1);
        if (actionType == -1) {
            finish();
            return;
        }

        DataAnalyzeUtils.callHgActivityType(this, actionType + "");

        // Sets a click listener on the content root so that taps outside any dialog are tracked
        // with this type.
        trackBlankClick(actionType + "");

        // Applied before the switch below, so every dialog or page it creates is built after the
        // language change.
        LanguageHelper.applyPendingLanguage(this);

        // Null when the launcher passed no data, because the launch methods add the "data" extra
        // only for a non-null value.
        Parcelable parcelable = mIntent.getParcelableExtra("data");
        // page type passed in by the static launch methods below
        switch (actionType) {
            // Deferred through tryAutoLogin, which picks cached auto login or the login page.
            case 0:
                tryAutoLogin();
                break;
            case 1:
                showAccountCenter(parcelable, false);
                break;
            // Payment needs a stored login result; without one the activity finishes and
            // onDestroy's default branch reports nothing.
            case 2:
                if (null == Global.getInstance().getLoginResult()) {
                    finish();
                    return;
                }
                if (Global.getInstance().isUseAgeVerify()) {
                    GoogleUtil.startGoogleAgeSignal(this);
                }
                ActivityPageStack.openPage(this, PayIndexLayout.class,
                        ActivityPageStack.newParams()
                                .add("key_overlay", true)
                                .add("data", parcelable));
                break;
            case 3:
                // The "third" extra defaults to 0 when the launcher did not set it; the same holds
                // for cases 4, 5, 15, 17 and 18.
                int thirdTypeLogin = mIntent.getIntExtra("third", 0);
                LoginNoUiManager.startThirdLogin(this, thirdTypeLogin);
                break;
            case 4:
                int thirdTypeBind = mIntent.getIntExtra("third", 0);
                CommonUtils.loginBind(this, thirdTypeBind);
                break;
            case 5:
                int thirdTypeSilent = mIntent.getIntExtra("third", 0);
                LoginNoUiManager.loginThirdByUserType(this, thirdTypeSilent);
                break;
            case 6:
                CommonUtils.startLoginPage(this, false, true);
                break;
            case 7:
                DialogStack.showDialogWithData(this, SuidPsdLogin.class,
                        DialogStack.createParams()
                                .add("key_overlay", true)
                                .add("from_page", 2)
                                .add("key_show_back", true)
                                .add("key_show_close", false));
                break;
            case 8:
                DialogStack.showDialogWithData(this, AccountCenterSUIDPwdDialog.class,
                        DialogStack.createParams()
                                .add("key_overlay", true));
                break;
            case 9:
                DialogStack.showDialogWithData(this, AccountPsdLogin.class,
                        DialogStack.createParams()
                                .add("key_overlay", true)
                                .add("from_page", 2)
                                .add("key_show_back", true)
                                .add("key_show_close", false));
                break;
            case 10:
                CommonUtils.startHistoryLoginPage(this, true, false, true);
                break;
            case 11:
                showAccountCenter(parcelable, true);
                break;
            case 12:
                // "isOut" carries the showBack argument of launchWithOutAndCpUid; "cpUid" is null
                // if that extra is absent.
                DialogStack.showDialogWithData(this, XsollaIndexDialog.class,
                        DialogStack.createParams()
                                .add("key_overlay", true)
                                .add("data", parcelable)
                                .add("isOut", mIntent.getBooleanExtra("isOut", false))
                                .add("cpUid", mIntent.getStringExtra("cpUid")));

                break;
            case 13:
                CommonUtils.bindEmail(this, Global.getInstance().getOnBindEmailListener());
                break;
            case 14:
                // onDestroy for type 14 then reports the login result, unless the SHOW_LOGIN_TIP
                // step is still registered.
                LoginSucceedTip succeedTip = new LoginSucceedTip(this);
                succeedTip.show();
                break;
            case 15:
                LoginNoUiManager.loginWithArgsNotice(this, mIntent.getIntExtra("third", 0), mIntent.getStringArrayExtra("params"));
                break;
            case 16:
                showCancellingTip();
                break;
            case 17:
                LoginNoUiManager.startLoginByType(this, mIntent.getIntExtra("third", 0), mIntent.getStringArrayExtra("params"));
                break;
            case 18:
                int newTypeVal = mIntent.getIntExtra("third", 0);
                LoginNoUiManager.thirdAutoLoginV2(this, newTypeVal);
                break;
            // An unknown type shows nothing, and onDestroy reports nothing for it.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The hosted dialogs, third-party controller and pages are torn down before the result is
        // worked out.
        DialogStack.clearDialogs(this);
        ThirdController.onDestroy(this);
        ActivityPageStack.closeAll(this);

        LoginResult result = Global.getInstance().getLoginResult();
        if (null != result) {
            String pageUrl = result.getRefundFixOrderPageUrl();
            // A non-empty refund-fix order page URL makes this login count as unsuccessful below,
            // so it is reported as closed or unknown instead of as a success.
            if (!TextUtils.isEmpty(pageUrl)) {
                result = null;
            }
        }

        // only the login flows go on to report the login result below
        switch (actionType) {
            // These login flows fall through to the reporting code; type 1 counts here as well
            // when showAccountCenter found no login and tryAutoLogin reset actionType to 0.
            case 0:
            case 6:
            case 10:
            case 11:
                break;
            case 1:
                // A type 1 account center closing with an unchanged type reports a bind result,
                // not a login result.
                Global.getInstance().noticeBindResult();
                return;
            case 14:
                // A registered SHOW_LOGIN_TIP step means the result is reported elsewhere, so this
                // instance stays silent.
                if (!LoginStepRegistry.getInstance().contains(LoginStep.SHOW_LOGIN_TIP)) {
                    Global.getInstance().noticeLoginResult();
                }
                return;
            default:
                return;
        }

        // START_LOGIN is removed on every login-flow close, whether or not it succeeded.
        LoginStepRegistry.getInstance().remove(LoginStep.START_LOGIN);
        if (result != null) {
            // Clearing the logout flag lets the next tryAutoLogin use the cached user again.
            ConstantUtils.hasInvokeSdkLogout = false;

            // Runs only for a successful result, before any result notice goes out.
            Global.getInstance().updateLoginUserCache();

            if (ConfigHolder.getConfig().isSilentLogin()) {
                Global.getInstance().noticeLoginResult();
            } else {
                if (!LoginStepRegistry.getInstance().contains(LoginStep.SHOW_LOGIN_TIP)) {
                    // Starts a new instance with type 14 to show the success tip; that instance's
                    // onDestroy sends the login notice, so the result is reported once, after the
                    // tip.
                    launchPage(this, 14);
                } else {
                    // With the step registered, the step is consumed here and the result is
                    // reported directly without a tip.
                    LoginStepRegistry.getInstance().remove(LoginStep.SHOW_LOGIN_TIP);
                    Global.getInstance().noticeLoginResult();
                }
            }
            DataAnalyzeUtils.reportLoginMsg(this, result);
        } else {
            // Failure codes: 4 with "close" when the login was marked closed, otherwise 5 with
            // "unknown" plus a tracking event for the unexpected destroy.
            if (Global.getInstance().isLoginClose()) {
                Global.getInstance().noticeLoginResultWithoutSuccess(4, "close");
            } else {
                EventTracker.trackActivity(this, "g_c_activity_destroy", getClass().getCanonicalName());
                Global.getInstance().noticeLoginResultWithoutSuccess(5, "unknown");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DialogStack.dispatchNewIntent(this, intent);
        ThirdController.onNewIntent(this, intent);
        ActivityPageStack.dispatchNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DialogStack.pauseDialogs(this);
        ThirdController.onPause(this);
        ActivityPageStack.onActivityPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DialogStack.dispatchPermissionsResult(this, requestCode, permissions, grantResults);
        ThirdController.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        ActivityPageStack.dispatchPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogStack.resumeDialogs(this);
        ThirdController.onResume(this);
        ActivityPageStack.onActivityResume(this);
    }

    /**
     * Posted to the main looper, so it runs after the current onCreate or runnable returns. It
     * sets actionType to 0 so onDestroy reports a login even when called from the account-center
     * fallback. It auto-logs in with the latest cached user only when one exists and no SDK logout
     * has been invoked; otherwise it opens the login page.
     */
    private void tryAutoLogin() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                actionType = 0;
                SdkUser sdkUser = LoginHelper.getLatestUser(HgActivity.this);
                boolean isNeedAutoLogin = null != sdkUser;
                Logger.d("hgsdk", "V_TYPE_LOGIN isNeedAutoLogin:" + isNeedAutoLogin);
                Logger.d("hgsdk", "V_TYPE_LOGIN isNeedAutoLogin..sdklogout:" + ConstantUtils.hasInvokeSdkLogout);
                // Example: a cached user exists but hasInvokeSdkLogout is true, so the condition
                // fails and the login page opens instead.
                if (isNeedAutoLogin && !ConstantUtils.hasInvokeSdkLogout) {
                    ConstantUtils.sIsAutoLogin = true;
                    CacheAutoLogin.autoLogin(HgActivity.this, sdkUser);
                } else {
                    ConstantUtils.sIsAutoLogin = false;
                    CommonUtils.startLoginPage(HgActivity.this, false, true);
                }
            }
        });
    }

    /**
     * Shows the cancelling-account tip for a logged-in user, or finishes when no login result is
     * stored. The dialogs that follow it are chosen from the forced-email-binding setting and the
     * user's mail binding state.
     */
    private void showCancellingTip() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoginResult loginResult = Global.getInstance().getLoginResult();
                if (null == loginResult) {
                    HgActivity.this.finish();
                    return;
                }

                // Binding is forced only when the setting is on and mailBind is 0; a user with any
                // other mailBind value goes straight to the success dialog.
                boolean forceBind = Global.getInstance().isForceBindEmail() && loginResult.getMailBind() == 0;

                DialogStack.ParamBuilder<String, Object> paramsBuilder = DialogStack.createParams();
                if (forceBind) {
                    // Chain: bind-email dialog first, then the login-success dialog.
                    paramsBuilder.add(ParamKeys.NEXT_DIALOG_NAME,
                            ParamKeys.BIND_EMAIL_DIALOG);
                    paramsBuilder.add(ParamKeys.NEXT_NEXT_DIALOG_NAME,
                            ParamKeys.LOGIN_SUCCESS);
                } else {
                    paramsBuilder.add(ParamKeys.NEXT_DIALOG_NAME,
                            ParamKeys.LOGIN_SUCCESS);
                }
                // Lets the dialog change actionType, which changes the branch onDestroy takes.
                paramsBuilder.add("updateTypeListener",
                                new IResultListener() {
                                    @Override
                                    public void onRet(String json) {
                                        try {
                                            // A value that is not a number leaves actionType
                                            // unchanged.
                                            actionType = Integer.parseInt(json);
                                        } catch (Throwable ignored) {
                                            // keep the current type when the value is not a number
                                        }
                                    }
                                })
                        .add("type", actionType);
                DialogStack.showDialogWithData(HgActivity.this, AccountCancellatingTipDialog.class, paramsBuilder);
            }
        });
    }

    /**
     * Opens the account center when a login result exists; otherwise it falls back to
     * tryAutoLogin. from_page is 5 for type 11, which shows binding tips, and 6 for type 1.
     */
    private void showAccountCenter(Parcelable parcelable, boolean showBindingTips) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null == Global.getInstance().getLoginResult()) {
                    tryAutoLogin();
                    return;
                }
                DialogStack.showDialogWithData(HgActivity.this, AccountCenterNewDialog.class,
                        DialogStack.createParams()
                                .add("key_overlay", true)
                                .add("data", parcelable)
                                .add("type", actionType)
                                .add("key_show_back", false)
                                .add("key_show_close", true)
                                .add("from_page", showBindingTips ? 5 : 6)
                                .add("updateTypeListener",
                                        new IResultListener() {
                                            @Override
                                            public void onRet(String json) {
                                                try {
                                                    // A dialog can return a new type here, for example a
                                                    // login type, so that onDestroy reports a login
                                                    // result instead of a bind result.
                                                    actionType = Integer.parseInt(json);
                                                } catch (Throwable ignored) {
                                                    // keep the current type when the value is not a number
                                                }
                                            }
                                        }));
            }
        });
    }

    /**
     * Launch page.
     *
     * @param context the context
     * @param type    the type
     */
    public static void launchPage(final Context context, final int type) {
        // Types 10 and 6 count a session in analytics before launching.
        if (type == 10 || type == 6) {
            DataAnalyzeUtils.mCSessionPlus(context, false);
        }
        launchPageWithData(context, type, null);
    }

    /**
     * Launch page with data.
     *
     * @param context the context
     * @param type    the type
     * @param data    the data
     */
    public static void launchPageWithData(final Context context, final int type, final Parcelable data) {
        // Every launch helper builds its intent inside a runnable and starts it directly on the
        // main thread, or posts it to the context's main looper from any other thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, HgActivity.class);
                intent.putExtra("type", type);
                if (null != data) {
                    intent.putExtra("data", data);
                }
                context.startActivity(intent);
            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Launch page with out and cp uid.
     *
     * @param context  the context
     * @param type     the type
     * @param data     the data
     * @param cpUid    the cp uid
     * @param showBack the value passed as "isOut"
     */
    public static void launchWithOutAndCpUid(final Context context, final int type, final Parcelable data, final String cpUid, final boolean showBack) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, HgActivity.class);
                intent.putExtra("type", type);
                // Read back as "isOut" by the type 12 branch of onCreate.
                intent.putExtra("isOut", showBack);
                intent.putExtra("cpUid", cpUid);
                if (null != data) {
                    intent.putExtra("data", data);
                }
                context.startActivity(intent);
            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Launch with third.
     *
     * @param context   the context
     * @param type      the type
     * @param thirdType the third type
     */
    public static void launchWithThird(final Context context, final int type, final int thirdType) {
        // Only type 5, the silent third-party login, counts a session here.
        if (type == 5) {
            DataAnalyzeUtils.mCSessionPlus(context, false);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, HgActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("third", thirdType);
                context.startActivity(intent);
            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Launch with third.
     *
     * @param context   the context
     * @param type      the type
     * @param thirdType the third type
     * @param params    the params
     */
    public static void launchWithThirdParams(final Context context, final int type, final int thirdType, final String... params) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, HgActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("third", thirdType);
                // Read back with getStringArrayExtra by types 15 and 17.
                intent.putExtra("params", params);
                context.startActivity(intent);
            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(runnable);
        }
    }

    private void trackBlankClick(String typeValue) {
        // Either the window or the content view may be missing; in that case no click tracking is
        // installed.
        if (null == getWindow()) {
            return;
        }
        View contentView = getWindow().findViewById(android.R.id.content);
        if (null == contentView) {
            return;
        }
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track(HgActivity.this, "g_c_click_blank_hg_act",
                        new Object[]{"type", typeValue});
            }
        });
    }
}
