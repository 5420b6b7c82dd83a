/*
 * Drives the login after authentication. thirdPartyLogin branches on the channel: tourist and
 * email results already hold a server LoginResult in their extras, and every other channel is
 * exchanged through the third-party login endpoint. Every successful branch reaches
 * checkProtocolThenLogin. It shows the protocol dialog when needed and then calls loginNext.
 * loginNext stores the result in Global, saves the suid and opens the fix-order page when a URL is
 * present. Only after that page succeeds does it show the bind, cancellation-notice or
 * save-account dialog, or close the dialog stack. The static helpers at the end build request
 * parameters and LoginResult objects for this class and for AccountActions.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.AccountCancellatingTipDialog;
import com.ralsatec.global.ui.dialog.BindDialog;
import com.ralsatec.global.ui.dialog.MoreTouristDialog;
import com.ralsatec.global.ui.dialog.ProtocolNewDialog;
import com.ralsatec.global.ui.dialog.SaveAccountDialog;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.layout.FixOrderLayout;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录流程。
 * <p>
 * 负责三方/游客登录的校验绑定、协议展示、前置单修复及下一步登录流程推进。
 */
public class LoginFlow {


    /**
     * 结束登录操作（带弹窗）。
     *
     * @param activity Current activity
     * @param tag      Flag for tracking login
     * @param result   Login result
     * @param dialog   Associated dialog (if any)
     */
    private static void finishLoginWithDialog(Context activity, String tag, LoginResult result, BaseDialog dialog) {
        // Closes the caller's progress indicator, then always passes true as isAutoLogin, so
        // login-check tracking from every thirdPartyLogin path reports "1". The context must be an
        // Activity for the cast.
        if (dialog != null) {
            dialog.closeProgress();
        }
        checkProtocolThenLogin((Activity) activity, tag, result, true);
    }

    /**
     * 处理第三方、游客及邮箱登录结果。
     *
     * @param activity       Current activity
     * @param channel        Third-party channel
     * @param thirdResult    Third-party login result
     * @param dialog         Associated dialog (if any)
     * @param showErrorToast Whether to show error tips and return to the login page on failure
     */
    public static void thirdPartyLogin(Activity activity, final ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult thirdResult, final BaseDialog dialog, final boolean showErrorToast) {

        // The third-party step is tracked as a success on entry, before the tourist code check or
        // any server check of the result.
        DataAnalyzeUtils.loginCallBack(activity, "0", channel.getTag(), "0", "1", "success");
        //游客登录返回 code 为 1 时，弹出多游客弹窗
        if (channel == ThirdChannel.TOURIST) {
            // For tourists the server result is stored under the "login_result" extra; the code
            // reads it without a null check.
            LoginResult loginResult = (LoginResult) thirdResult.getExtra("login_result");
            // Code 1 opens the multiple-tourist dialog with the server message and returns.
            // Nothing is stored as the session and the protocol flow is not entered.
            if (loginResult.getCode() == 1) {
                if (dialog != null) {
                    dialog.closeProgress();
                }
                DialogStack.createAndShowDialog(activity, MoreTouristDialog.class, DialogStack.createParams()
                        .add("key_overlay", true)
                        .add("more_tourist", loginResult.getMsg()), true);
                return;
            }

            DataAnalyzeUtils.track(activity, "g_l_callcheck");
            //游客登录
            ConfigUtil.saveConfigInfo(activity, Global.getInstance().getGameId(), loginResult.getSuid());
            loginResult.setLoginType(channel.getValueInt());
            finishLoginWithDialog(activity, channel.getTag(), loginResult, dialog);
        } else if (channel == ThirdChannel.EMAIL_LOGIN) {
            Logger.d("email login not need third check");
            // Email login already holds the server result, so no third-party check request is
            // sent.
            LoginResult emailLoginRet = (LoginResult) thirdResult.getExtra("login_result");

            DataAnalyzeUtils.track(activity, "g_l_callcheck");
            finishLoginWithDialog(activity, channel.getTag(), emailLoginRet, dialog);
        } else {

            // All other channels serialize their extras to JSON and send them to the third-party
            // login endpoint along with the channel token and openId.
            final String extraJson = extraToJson(thirdResult);

            DataAnalyzeUtils.track(activity, "g_l_callcheck");
            TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), buildThirdLoginParams(channel.getValueInt(), thirdResult.getAccessToken(), thirdResult.getOpenId(), extraJson), new ResultCallback<LoginResult>() {
                @Override
                public LoginResult getResponseResultObject() {
                    return convertToLoginResult(thirdResult, channel.getValueInt(), extraJson);
                }

                @Override
                public void onSuccess(final LoginResult loginResult, boolean cacheNo) {
                    finishLoginWithDialog(activity, channel.getTag(), loginResult, dialog);
                }

                @Override
                public void onFailure(final int code, final String error) {
                    DataAnalyzeUtils.loginCheckCallBack(activity, "1", channel.getTag(), "0", "0", error);
                    // With showErrorToast the error is shown as a long toast and the login page is
                    // reopened. Separately, any dialog shows the error and closes its progress.
                    if (showErrorToast) {
                        CommonUtils.showToast(activity, error, Toast.LENGTH_LONG);
                        Logger.d("hgsdk", "cacheAutoLogin...third.login..error..code:" + code + " error:" + error);
                        CommonUtils.startLoginPage(activity, false, true);
                    }
                    if (dialog != null) {
                        dialog.showToast(error);
                        dialog.closeProgress();
                    }
                }
            });
        }
    }


    /**
     * Execute the next step of the login process after successful login.
     *
     * @param activity     Current activity
     * @param tag          Flag for tracking login
     * @param result       Login result
     * @param isAutoLogin  Reported as "1" or "0" in login check tracking
     */
    public static void loginNext(final Activity activity, final String tag, final LoginResult result, final boolean isAutoLogin) {
        Logger.d("hgsdk", "loginNext");
        DataAnalyzeUtils.loginCheckCallBack(activity, isAutoLogin ? "1" : "0", tag, "0", "1", "success");

        // The result is stored as the session before the fix-order step. If the user backs out of
        // that page, its callback sets the session back to null.
        Global.getInstance().setLoginResult(result);
        LoginHelper.saveLoginSuid(activity, result);

        // The post-login dialogs run only when the fix-order flow reports success, either right
        // away or after the page completes.
        showFixOrderThenRun(activity, result, new Runnable() {
            @Override
            public void run() {
                showPostLoginDialogs(activity, result);
            }
        });
    }

    private static void showPostLoginDialogs(Activity activity, LoginResult result) {
        // keyT starts as the tourist "no longer notice" preference. When forced email binding is
        // on, it is replaced by the result's mail-bind value.
        String keyT = ConfigUtil.readConfigFromSharedPreferences(activity, ParamKeys.TOURIST_NO_LONGER_NOTICE);

        // 清空前置单链接
        result.setRefundFixOrderPageUrl("");

        //是否为游客，游客跳转到绑定
        boolean isTourist = result.getLoginType() == ThirdChannel.TOURIST.getValueInt();

        //是否是强制绑定邮箱
        boolean openForceBindEmail = Global.getInstance().isForceBindEmail();
        if (openForceBindEmail) {
            keyT = String.valueOf(result.getMailBind());
        }

        // A tourist needs the bind dialog exactly when keyT is null or "0". Example: forced
        // binding on and getMailBind() returning 0 gives keyT "0", so isNeedBind becomes true.
        // Non-tourists never need it.
        boolean isNeedBind = false;
        if (isTourist) {
            if (keyT == null || keyT.equals("0")) {
                isNeedBind = true;
            } else {
                isNeedBind = false; //不绑定
            }
        }
        // The save-account prompt needs all three conditions: the login is not a tourist one,
        // status is 1, and a non-blank suid is stored locally for this game.
        boolean isNeedSaveAccount = false;

        //先处理保存账号的逻辑
        //非游客、status 为 1 且本地已保存 suid 时提示保存账号
        if (!isTourist && result.getStatus() == 1 && !UiTextUtils.isBlank(ConfigUtil.getSuid(activity, Global.getInstance().getGameId()))) {
            isNeedSaveAccount = true;
        } else {
            isNeedSaveAccount = false;
        }

        //不显示游客按钮时，首次启动根据登录方式决定是否隐藏游客入口
        if (!Global.getInstance().isShowTouristButton()) {
            Logger.d("hgsdk", "is not show tourist");
            // This runs only while the tourist button is hidden. A stored 0 for "hgIsFirstLaunch"
            // marks the first handled login. If that login was not tourist, suid-password or
            // account-password, the tourist entry is hidden. The flag is then set to 1, so the
            // check happens once.
            if (ConfigUtil.readConfigFromSharedPreferences(activity, "hgIsFirstLaunch", 0) == 0) {
                int lastType = result.getLoginType();
                if (lastType != ThirdChannel.TOURIST.getValueInt() && lastType != ThirdChannel.SUID_PSD_LOGIN.getValueInt() && lastType != ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
                    CommonUtils.setHideTourist();
                }
                //存储已经初始化过
                ConfigUtil.writeConfig2SharedPreferences(activity, "hgIsFirstLaunch", 1);
            }
        }

        //是否为游客，显示绑定邮箱弹框
        if (isTourist) {
            if (isNeedBind) {
                // The bind dialog gets from_page 4 and the result's bind value as key_not_show.
                DialogStack.showDialogWithData(activity, BindDialog.class, DialogStack.createParams()
                        .add("key_overlay", true)
                        .add("from_page", 4)
                        .add("key_not_show", result.getBind()));
            } else {
                // With no dialog to show, the whole dialog stack is removed and finished.
                DialogStack.removeAllAndFinish(activity);
            }
        } else {
            //账号注销中，显示注销提示弹框
            if (result.isAccountCancellation()) {
                Logger.i("hgsdk", "isAccountCancellation");
                // For an account being cancelled, the tip dialog gets the full login result. When
                // save-account is also needed, it is named as the next dialog rather than shown
                // now.
                DialogStack.ParamBuilder<String, Object> dialogParams = DialogStack.createParams().add("global_login_result", result);

                if (isNeedSaveAccount) {
                    Logger.d("hgsdk", "save account");
                    dialogParams.add(ParamKeys.NEXT_DIALOG_NAME, ParamKeys.SAVE_ACCOUNT_DIALOG);
                }

                DialogStack.showDialogWithData(activity, AccountCancellatingTipDialog.class, dialogParams);
            } else {
                //需要时显示保存账号
                Logger.i("hgsdk", "not isAccountCancellation");
                if (isNeedSaveAccount) {
                    Logger.d("hgsdk", "save account");
                    // The save-account dialog gets the suid and access token of the new session.
                    DialogStack.createAndShowDialog(activity, SaveAccountDialog.class, DialogStack.createParams()
                            .add("key_overlay", true)
                            .add("suid", result.getSuid())
                            .add("accessToken", result.getAccessToken()), true);
                } else {
                    DialogStack.removeAllAndFinish(activity);
                }
            }
        }
        Logger.i("hgsdk", "loginNext end");
    }

    private static void showFixOrderThenRun(Context context, LoginResult loginResult, Runnable action) {
        // The URL is read here, before showPostLoginDialogs clears it on the result.
        final String refundFixOrderPageUrl = loginResult.getRefundFixOrderPageUrl();
        FixOrderLayout.FixOrderCallback resultCallback = new FixOrderLayout.FixOrderCallback() {
            @Override
            public void onBack() {
                // Backing out of the fix-order page clears the session, and the post-login action
                // is never run.
                Global.getInstance().setLoginResult(null);
            }

            @Override
            public void onSuccess() {
                if (action != null) {
                    action.run();
                }
            }
        };
        // 有前置单链接时先打开前置单页面，否则直接继续
        if (!TextUtils.isEmpty(refundFixOrderPageUrl)) {
            Logger.d("The refundFixOrderPageUrl is :" + refundFixOrderPageUrl);

            // The page can only open from an Activity and is opened on the main thread. Any other
            // context skips the page and continues as if it had succeeded.
            if (context instanceof Activity) {
                CommonUtils.runOnMainThread(context, () -> ActivityPageStack.openPage((Activity) context, FixOrderLayout.class, ActivityPageStack.newParams().add("resultCallback", resultCallback).add("key_show_close", true)));
            } else {
                resultCallback.onSuccess();
            }
        } else {
            resultCallback.onSuccess();
        }
    }


    /**
     * 检查协议并在需要时显示。协议检查完后根据条件执行下一步登录流程。
     *
     * @param activity Activity 上下文
     * @param tag      登录渠道标识
     * @param result   登录结果
     */
    public static void checkProtocolThenLogin(final Activity activity, final String tag, final LoginResult result, final boolean isAutoLogin) {
        // Existing dialogs are removed first, so the protocol dialog or the next login step starts
        // from an empty stack.
        DialogStack.removeAllDialogs(activity, false);
        //需要显示协议
        if (result.getProtocolResult().showProtocol()) {

            DialogStack.showDialogWithData(activity, ProtocolNewDialog.class, DialogStack.createParams()
                    .add("key_overlay", true)
                    .add("protocol_items", result.getProtocolResult())
                    .add("k_callback", new IStatusListener() {
                        @Override
                        public void onSuccess() {

                            // Accepting the protocol continues the login with the same arguments.
                            loginNext(activity, tag, result, isAutoLogin);
                        }

                        @Override
                        public void onFailed(String msg) {
                            //清空游客信息
                            if (result.getLoginType() == ThirdChannel.TOURIST.getValueInt()) {
                                ConfigUtil.clear(activity, Global.getInstance().getGameId());
                                ConfigUtil.clearLoginSuid(activity, Global.getInstance().getGameId());
                            }
                            //清空登录态的信息
                            Global.getInstance().setLoginResult(null);

                            CommonUtils.startHistoryLoginPage(activity, false, false, true);
                        }
                    }));
        } else {
            loginNext(activity, tag, result, isAutoLogin);
        }
    }


    /** 将三方登录补充信息转换为 JSON 字符串。 */
    public static String extraToJson(com.ralsatec.global.third.domain.LoginResult thirdLoginRet) {
        JSONObject object = new JSONObject();
        // Every extra entry is copied. An entry that JSONObject rejects is printed and skipped, so
        // the output can lack keys, and no extras at all give "{}".
        for (Map.Entry<String, Object> entry : thirdLoginRet.getExtra().entrySet()) {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return object.toString();

    }

    /** 构造三方登录接口请求参数。 */
    public static HashMap<String, Object> buildThirdLoginParams(int loginType, String accessToken, String openId, String extraJson) {
        HashMap<String, Object> params = new HashMap<>();
        // userType, cToken and cUid carry the channel value, third-party token and openId.
        // loginApiV is fixed at 1.
        params.put("userType", loginType);
        params.put("cToken", accessToken);
        params.put("cUid", openId);
        params.put("extra", extraJson);
        params.put("loginApiV", 1);
        return params;
    }

    /** 根据三方登录信息构造 LoginResult。 */
    public static LoginResult buildLoginResult(int loginType, String accessToken, String openId, String extraJson, String userId) {
        LoginResult loginResult = new LoginResult();

        // Unlike convertToLoginResult, this builds a new third-party result holding only the token
        // and openId, and takes the username from userId.
        com.ralsatec.global.third.domain.LoginResult thirdLoginRet = new com.ralsatec.global.third.domain.LoginResult();
        thirdLoginRet.setAccessToken(accessToken);
        thirdLoginRet.setOpenId(openId);

        loginResult.setLoginType(loginType);
        loginResult.setThirdLoginRet(thirdLoginRet);
        loginResult.setExtra(extraJson);
        loginResult.setUsername(userId);
        return loginResult;
    }

    /** 将第三方登录结果组装为 LoginResult。 */
    public static LoginResult convertToLoginResult(com.ralsatec.global.third.domain.LoginResult result, int valueInt, String parseHeadersToString) {
        // The caller's third-party result object is kept as is, and its username is copied. The
        // third argument is stored as the extra data.
        LoginResult loginResult = new LoginResult();
        loginResult.setLoginType(valueInt);
        loginResult.setThirdLoginRet(result);
        loginResult.setExtra(parseHeadersToString);
        loginResult.setUsername(result.getUsername());
        return loginResult;
    }
}
