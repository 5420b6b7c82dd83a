/*
 * Runs the SDK's login, bind, unbind and email-account flows without SDK screens, and reports each
 * outcome through the Global singleton rather than through return values. Login either replays a
 * third-party token cached by LoginHelper against THIRD_LOGIN, or opens third-party authorization
 * through ThirdController and then posts the token with TrackDataBuilder.track. Each request takes
 * a ResultCallback whose getResponseResultObject supplies the result object for that request. A
 * successful login is stored in Global before it is reported, and later bind, unbind, email and
 * bind-status calls read the access token from that stored result. Login outcomes reach callers as
 * an int status (0 success, -1 cancel, -2 failure, 3 for a result flagged by
 * isAccountCancellation) through noticeNoUiResult2, or through noticeLoginResult, which can show a
 * protocol dialog first; bind and unbind outcomes go through Global.noticeBindResult.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.Preconditions;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.domain.ChangeEmailBindResult;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.feedback.FeedbackManager;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.ProtocolNewDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.verify.VerifyTokenResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the class keeps no state beyond LOG_TAG; the login state the flows
 * share lives in Global.
 */
public class LoginNoUiManager {

    /**
     * Prefix plus fully qualified class name, used as the tag by the Log.d calls and by the
     * two-argument Logger.d calls.
     */
    private static final String LOG_TAG = "hgsdk." + LoginNoUiManager.class.getName();

    /***
     * auto login 使用缓存的账号信息自动登录
     * @param activity
     * @param userType 参考 {@link ThirdChannel#getValueInt()}
     */
    public static void thirdAutoLoginV2(final Activity activity, int userType) {
        // create returns null for a userType with no matching channel; that exit and each later
        // early exit report -2 through noticeNoUiResult2 before any request is made.
        final ThirdChannel channel = ThirdChannel.create(userType);
        if (channel == null) {
            noticeNoUiResult2(activity, -2, "userType is not support!");
            return;
        }
        // The channel compared here never takes part in cached auto login and always reports -2
        // with an empty message.
        if (channel.getValueInt() == ThirdChannel.OPPO_LOGIN.getValueInt()) {
            noticeNoUiResult2(activity, -2, "");
            return;
        }
        // The cached user is looked up by login type value; without a cached user, or without a
        // stored third-party token, there is nothing to replay.
        SdkUser sdkUser = LoginHelper.getUserByLoginType(activity, channel.getValueInt());
        if (sdkUser == null) {
            Logger.d("thirdAutoLoginV2 sdkUser is null");
            noticeNoUiResult2(activity, -2, "");
            return;
        }
        final String accessToken = sdkUser.thirdToken;
        final String uid = sdkUser.openid;
        final String extra = sdkUser.extra;
        if (UiTextUtils.isEmpty(accessToken)) {
            noticeNoUiResult2(activity, -2, "");
            return;
        }
        // Built from the cached channel, token, uid and extra, and returned by
        // getResponseResultObject for the THIRD_LOGIN request below.
        final LoginResult loginResult = LoginFlow.buildLoginResult(channel.getValueInt(), accessToken, uid, extra, "");
        DataAnalyzeUtils.chooseLoginType(activity, "0", channel.getTag(), "0");
        HashMap<String, Object> loginParams = LoginFlow.buildThirdLoginParams(channel.getValueInt(), accessToken, uid, extra);
        // Success goes through onLoginResult, failure reports -2 with the server message; unlike
        // thirdAutoLogin, a failed replay does not fall back to interactive third-party
        // authorization.
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), loginParams,
                new ResultCallback<LoginResult>() {
                    @Override
                    public LoginResult getResponseResultObject() {
                        return loginResult;
                    }

                    @Override
                    public void onSuccess(LoginResult result, boolean isNewUser) {
                        Logger.d("thirdAutoLoginV2 login success ..");
                        onLoginResult( activity, result, channel);
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        Log.d( LOG_TAG, "thirdAutoLoginV2 failed " + " statusCode:" + statusCode + ";err:" + err);
                        noticeNoUiResult2(activity, -2, err);
                    }
                });
    }

    /***
     * third checkUserReg 检查第三方账号是否注册
     * @param activity
     * @param channel  参考@{@link ThirdChannel}
     * @param thirdLoginRet
     */
    private static void checkThirdRegistration(final Activity activity, final ThirdChannel channel,
                                               final com.ralsatec.global.third.domain.LoginResult thirdLoginRet) {
        // The extra data is serialized once and used twice: in the CHECK_REG params here, and
        // inside RegistrationCheckCallback, which sends the same params to THIRD_LOGIN when the
        // account is already registered.
        final String extraJson = LoginFlow.extraToJson(thirdLoginRet);
        HashMap<String, Object> checkRegUrlParams = LoginFlow.buildThirdLoginParams(channel.getValueInt(),
                thirdLoginRet.getAccessToken(), thirdLoginRet.getOpenId(), extraJson);
        DataAnalyzeUtils.track(activity, "g_l_callcheck");
        // RegistrationCheckCallback reports status 2 when the check returns status 0 and logs in
        // otherwise, so this method itself reports nothing.
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.CHECK_REG.getFullUrl(), checkRegUrlParams,
                new RegistrationCheckCallback(thirdLoginRet, activity, channel, extraJson));
    }

    /***
     * third handleLoginResult 处理第三方登录后的结果
     * @param activity
     * @param loginChannel  参考@{@link ThirdChannel}
     * @param thirdLoginResult
     */
    public static void handleThirdLoginResult(final Activity activity, final ThirdChannel loginChannel,
                                              final com.ralsatec.global.third.domain.LoginResult thirdLoginResult) {
        // Called after third-party authorization has succeeded; every outcome here goes through
        // noticeNoUiResult2 via onLoginResult, so no protocol dialog is shown on this path.
        DataAnalyzeUtils.loginCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
        // An email or tourist result already holds a finished SDK LoginResult in the "login_result"
        // extra, so the server login call is skipped.
        if (loginChannel == ThirdChannel.EMAIL_LOGIN || loginChannel == ThirdChannel.TOURIST) {
            Logger.d("email login not need third check");
            // The cast relies on the authorization result carrying an SDK LoginResult under the
            // login_result extra for these two channels.
            LoginResult loginResult = (LoginResult) thirdLoginResult.getExtra("login_result");
            DataAnalyzeUtils.track(activity, "g_l_callcheck");
            if (loginChannel == ThirdChannel.TOURIST) {
                // A tourist result with code 1 is reported as -2 with its message before anything
                // is saved or stored in Global.
                if (loginResult.getCode() == 1) {
                    noticeNoUiResult2(activity, -2, loginResult.getMsg());
                    return;
                }
                // For tourists the suid is saved against the current game id and the login type is
                // stamped on the result before onLoginResult stores it; an email result is passed
                // on as received.
                ConfigUtil.saveConfigInfo(activity, Global.getInstance().getGameId(), loginResult.getSuid());
                loginResult.setLoginType(loginChannel.getValueInt());
            }
            onLoginResult(activity, loginResult, loginChannel);
            return;
        }

        // Other channels send the authorized token, open id and serialized extra straight to
        // THIRD_LOGIN; CHECK_REG is not called on this path, so status 2 is never reported here.
        final String extraJson = LoginFlow.extraToJson(thirdLoginResult);
        DataAnalyzeUtils.track(activity, "g_l_callcheck");
        HashMap<String, Object> loginParams = LoginFlow.buildThirdLoginParams(loginChannel.getValueInt(),
                thirdLoginResult.getAccessToken(), thirdLoginResult.getOpenId(), extraJson);
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), loginParams,
                new ResultCallback<LoginResult>() {
                    @Override
                    public LoginResult getResponseResultObject() {
                        // The result object is built from the third-party result, its channel
                        // value and the same extra JSON that went into the params.
                        return LoginFlow.convertToLoginResult(thirdLoginResult, loginChannel.getValueInt(), extraJson);
                    }

                    @Override
                    public void onSuccess(LoginResult result, boolean isNewUser) {
                        DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
                        onLoginResult( activity, result, loginChannel);
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "0", err);
                        noticeNoUiResult2(activity, -2, err);
                    }
                });
    }

    /***
     * third unbind 解绑第三方
     * @param activity
     * @param loginChannel  参考@{@link ThirdChannel}
     * @param thirdLoginResult
     */
    private static void unbindThirdLogin(final Activity activity, final ThirdChannel loginChannel,
                                         com.ralsatec.global.third.domain.LoginResult thirdLoginResult) {
        Logger.d("LoginNoUIManager unbindLogic start..");
        // Each extra entry is copied into a JSON object; an entry JSONObject.put rejects, such as
        // a NaN or infinite number, is printed and skipped, and the remaining entries are still
        // sent.
        final JSONObject extra = new JSONObject();
        Map<String, Object> extarMap = thirdLoginResult.getExtra();
        for (Map.Entry<String, Object> entry : extarMap.entrySet()) {
            try {
                extra.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("userType", loginChannel.getValueInt());
        // The stored SDK login supplies accessToken, so a user must be logged in first; cToken and
        // cUid name the third-party account to detach.
        params.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
        params.put("cToken", thirdLoginResult.getAccessToken());
        params.put("cUid", thirdLoginResult.getOpenId());
        params.put("extra", extra.toString());
        // The outcome goes to Global.noticeBindResult as 0 with the server message or -2 with the
        // error, tagged with the channel value.
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.THIRD_UNBIND.getFullUrl(), params,
                new ResultCallback<LoginResult>() {
                    @Override
                    public LoginResult getResponseResultObject() {
                        return new LoginResult();
                    }

                    @Override
                    public void onSuccess(LoginResult result, boolean isNewUser) {
                        Logger.d("LoginNoUIManager unbindLogic onSuccess ");
                        Global.getInstance().noticeBindResult(0, result.getMsg(),
                                loginChannel.getValueInt());
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        Logger.d("LoginNoUIManager unbindLogic onFailed statusCode:" + statusCode + ";err:" + err);
                        Global.getInstance().noticeBindResult(-2, err, loginChannel.getValueInt());
                    }
                });
    }

    /**
     * 通过不同的登录方式登录
     *
     * @param activity 调用登录的activity
     * @param type 类型 suid+password、account+password 或 email
     * @param list  根据type取数组item suid:{user,password} account:{account,password}
     */
    public static void startLoginByType(Activity activity, int type, String... list) {
        // Passes LoginUtil's Intent result to noticeNoUiResult2 with the state extra (0 if absent)
        // and msg; a null Intent reports nothing.
        OnResultListener onResultListener = new OnResultListener() {
            @Override
            public void onResult(Intent intent) {
                if (intent != null) {
                    noticeNoUiResult2(activity, intent.getIntExtra("state", 0), intent.getStringExtra("msg"));
                }
            }
        };
        // The suid and account types read list[0] and list[1], so list needs at least two entries;
        // a shorter array throws ArrayIndexOutOfBoundsException.
        if (type == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            Log.d(LOG_TAG, "quickLogin...if suid");
            LoginUtil.loginBySuidPassword(activity, list[0], list[1], onResultListener, false);
        } else if (type == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
            Log.d(LOG_TAG, "startTouristLogin...if account");
            LoginUtil.loginByAccount(activity, list[0], list[1], onResultListener, false);
        } else if (type == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            // The email type reads five entries: list[0] mode, list[1] email, list[2] password,
            // list[3] code, list[4] riskFlag. A type that matches none of the three branches
            // starts nothing and reports nothing.
            Log.d(LOG_TAG, "startTouristLogin...if account");
            Logger.d("hz email login start.");
            HashMap<String, Object> params = new HashMap<>();
            params.put("emailWithPwd", list[0]);
            params.put("email", list[1]);
            params.put("password", list[2]);
            params.put("code", list[3]);
            params.put("riskFlag", list[4]);
            params.put("emailPdRiskPass", "pass");
            // Mode "2" sends list[3] a second time, as emailToken.
            if (TextUtils.equals(list[0], "2")) {
                params.put("emailToken", list[3]);
            }
            // Mode "0" with a nonempty password blanks the password and adds loginAndSetPwd=v2;
            // for example {"0","x","pw","123456","0"} sends password "" with code 123456, while
            // {"1","x","pw","123456","0"} sends password "pw" unchanged.
            if (TextUtils.equals(list[0], "0") && !TextUtils.isEmpty(list[2])) {
                params.put("password", "");
                params.put("loginAndSetPwd", "v2");
            }
            LoginUtil.loginByEmailNew(activity, params, onResultListener);
        }
    }

    /***
     * third start third login 通过userType直接第三方登录，唤起第三方页面
     * @param activity
     * @param userType  参考@{@link ThirdChannel}
     */
    public static void loginThirdByUserType(final Activity activity, int userType) {
        final ThirdChannel channel = ThirdChannel.create(userType);
        if (channel == null) {
            // An unknown userType goes to Preconditions.checkState with a false condition, and the
            // method then returns without starting authorization.
            Preconditions.checkState(channel != null, "userType is not support!");
            return;
        }
        loginThirdWithCallback(activity, channel);
    }

    /**
     * Same argument layout as startLoginByType for the suid and account types, but results go
     * through noticeLoginResult, so a successful login can show the protocol dialog before the
     * result is reported.
     */
    public static void loginWithArgsNotice(final Activity activity, int loginType, String... list) {
        OnResultListener onResultListener = new OnResultListener() {
            @Override
            public void onResult(Intent intent) {
                if (intent != null) {
                    noticeLoginResult(activity, intent.getIntExtra("state", 0), intent.getStringExtra("msg"), true);
                }
            }
        };

        if (loginType == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            Log.d(LOG_TAG, "quickLogin...if suid");
            LoginUtil.loginBySuidPassword(activity, list[0], list[1], onResultListener, false);
        } else if (loginType == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
            Log.d(LOG_TAG, "startTouristLogin...if account");
            LoginUtil.loginByAccount(activity, list[0], list[1], onResultListener, false);
        } else if (loginType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            Log.d(LOG_TAG, "startTouristLogin...if account");
            // list[0] is parsed as an int, and a non-numeric mode throws NumberFormatException;
            // mode 0 takes its secret from list[3] and any other mode from list[2]. For example
            // {"1","x","pw"} passes mode 1 and "pw", while mode 0 needs four entries.
            LoginUtil.loginEmailWithType(activity, null, Integer.parseInt(list[0]), list[1],
                    Integer.parseInt(list[0]) == 0 ? list[3] : list[2], onResultListener, false);
        }
    }

    /**
     * 一键登录
     * 先尝试自动登录，不能自动登录时走第三方登录
     *
     * @param activity 调用登录的activity
     * @param userType 参考@{@link ThirdChannel}
     */
    public static void tryAutoOrThirdLogin(Activity activity, int userType) {
        final ThirdChannel loginChannel = ThirdChannel.create(userType);
        if (loginChannel == null) {
            Preconditions.checkState(loginChannel != null, "userType is not support!");
            return;
        }

        // thirdAutoLogin returns false only when it has started nothing, so interactive
        // authorization starts only then; when it returns true it handles its own fallback.
        if (!thirdAutoLogin(activity, loginChannel)) {
            loginThirdWithCallback(activity, loginChannel);
        }
    }

    /***
     * third bindThird 绑定第三方，与第三方账号进行绑定
     * @param activity
     * @param loginChannel  参考@{@link ThirdChannel}
     * @param thirdLoginRet
     */
    private static void bindThirdLogin(final Activity activity, final ThirdChannel loginChannel,
                                       final com.ralsatec.global.third.domain.LoginResult thirdLoginRet) {
        Logger.d("LoginNoUIManager bindLogic start..");
        // Extras are copied into JSON the same way as in unbindThirdLogin; a rejected entry is
        // skipped.
        final JSONObject extra = new JSONObject();
        Map<String, Object> extarMap = thirdLoginRet.getExtra();
        for (Map.Entry<String, Object> entry : extarMap.entrySet()) {
            try {
                extra.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userType", loginChannel.getValueInt());
        params.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
        params.put("cToken", thirdLoginRet.getAccessToken());
        params.put("cUid", thirdLoginRet.getOpenId());
        params.put("extra", extra.toString());
        // bindApiVersion is the one parameter this request has that the unbind request does not.
        params.put("bindApiVersion", "v2");
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.THIRD_BIND.getFullUrl(), params, new ResultCallback<LoginResult>() {
            @Override
            public LoginResult getResponseResultObject() {
                return new LoginResult();
            }

            @Override
            public void onSuccess(LoginResult loginResult, boolean isNewUser) {
                Logger.d("LoginNoUIManager bindLogic onSuccess ");
                //邮箱特殊处理
                CommonUtils.emailSpecial(activity, loginChannel, loginResult, thirdLoginRet);
                // The third-party result is attached before updateLoginResult so that the stored
                // login carries it along with the extra JSON.
                loginResult.setThirdLoginRet(thirdLoginRet);
                Global.getInstance().updateLoginResult(loginResult, extra.toString());
                ConfigUtil.clear(activity, Global.getInstance().getGameId()); //清除配置缓存
                CommonUtils.removeTouristCacheAfterBind(activity, loginResult.getSuid()); //清除游客缓存
                Global.getInstance().updateLoginUserCache();
                // Records the bound channel in the same static field that startThirdLogin sets
                // before authorization.
                ConstantUtils.sClickedLoginType = loginChannel.getValueInt();
                // The bind listener is notified only after Global, the config cache, the tourist
                // cache and the user cache have been updated.
                Global.getInstance().noticeBindResult(0, loginResult.getMsg(),
                        loginChannel.getValueInt());
            }

            @Override
            public void onFailure(int statusCode, String err) {
                Logger.d("LoginNoUIManager bindLogic onFailure statusCode:" + statusCode + ";err:" + err);
                Global.getInstance().noticeBindResult(-2, err, loginChannel.getValueInt());
            }
        });
    }

    /**
     * Returns true once it has taken over the flow, by starting an email login or a THIRD_LOGIN
     * request, and false when no usable cached login exists, so the caller can start interactive
     * authorization instead.
     */
    private static boolean thirdAutoLogin(final Activity activity, final ThirdChannel loginChannel) {
        if (loginChannel.getValueInt() == ThirdChannel.OPPO_LOGIN.getValueInt()) {
            return false;
        }
        SdkUser sdkUser = LoginHelper.getUserByLoginType(activity, loginChannel.getValueInt());
        if (sdkUser == null) {
            Logger.d("thirdAutoLogin sdkUser is null");
            return false;
        }
        // Cached email users log in through LoginUtil instead of THIRD_LOGIN. If that login
        // reports -2, the flow falls back to interactive authorization; any other state is
        // reported through noticeLoginResult.
        if (loginChannel.getValueInt() == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            DataAnalyzeUtils.chooseLoginType(activity, "0", loginChannel.getTag(), "0");
            OnResultListener listener = new OnResultListener() {
                @Override
                public void onResult(Intent intent) {
                    if (intent != null) {
                        if (intent.getIntExtra("state", 0) == -2) {
                            loginThirdWithCallback(activity, loginChannel);
                            return;
                        }
                        noticeLoginResult(activity, intent.getIntExtra("state", 0), intent.getStringExtra("msg"), true);
                    }
                }
            };

            // Mode 1 with the stored password when one exists, otherwise mode 2 with the stored
            // email token; for example an empty password and token "t" sends mode 2 with "t".
            LoginUtil.loginEmailWithType(activity, null, TextUtils.isEmpty(sdkUser.password) ? 2 : 1, sdkUser.loginName,
                    !TextUtils.isEmpty(sdkUser.password) ? sdkUser.password : sdkUser.emailToken,
                    listener, false);
            return true;
        }
        final String accessToken = sdkUser.thirdToken;
        final String uid = sdkUser.openid;
        final String extra = sdkUser.extra;
        if (UiTextUtils.isEmpty(accessToken)) {
            return false;
        }
        final LoginResult loginResult = LoginFlow.buildLoginResult(loginChannel.getValueInt(), accessToken, uid, extra, "");
        DataAnalyzeUtils.chooseLoginType(activity, "0", loginChannel.getTag(), "0");
        HashMap<String, Object> loginParams = LoginFlow.buildThirdLoginParams(loginChannel.getValueInt(), accessToken, uid, extra);
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), loginParams,
                new ResultCallback<LoginResult>() {
                    @Override
                    public LoginResult getResponseResultObject() {
                        return loginResult;
                    }

                    @Override
                    public void onSuccess(LoginResult result, boolean isNewUser) {
                        // Storing the result before reporting lets noticeLoginResult read the
                        // protocol settings from Global, and a status-3 login is stored too.
                        Global.getInstance().setLoginResult(result);
                        LoginHelper.saveLoginSuid(activity, result);
                        if (result.isAccountCancellation()){
                            noticeLoginResult(activity, 3,
                                    result.getMsg(), true);
                        }else {
                            DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
                            noticeLoginResult(activity, 0, result.getMsg(), true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        // A rejected cached token falls back to interactive authorization instead
                        // of reporting -2, so the caller hears only from that second attempt.
                        Log.d(LOG_TAG, "thirdAutoLogin failed start third login");
                        loginThirdWithCallback(activity, loginChannel);
                    }
                });
        return true;
    }

    /***
     * third startThirdLogin 通过userType唤起第三方授权，授权成功后进行登录
     * @param activity
     * @param userType  参考@{@link ThirdChannel}
     */
    public static void startThirdLogin(final Activity activity, int userType) {
        final ThirdChannel loginChannel = ThirdChannel.create(userType);
        if (loginChannel == null) {
            noticeNoUiResult2(activity, -2, "userType is not support!");
            return;
        }
        // The raw userType is recorded as the clicked login type before authorization starts.
        ConstantUtils.sClickedLoginType = userType;
        DataAnalyzeUtils.chooseLoginType(activity, "1", loginChannel.getTag(), "0");
        // Cancel reports -1 and failure -2 through noticeNoUiResult2, and success goes to
        // handleThirdLoginResult, so this path never calls CHECK_REG and never shows the protocol
        // dialog.
        ThirdController.loginThird(activity, loginChannel, new OnLoginListener() {
            @Override
            public void onLoginCancel(ThirdChannel channel) {
                DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", "cancel");
                noticeNoUiResult2(activity, -1, "");
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {
                DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", msg);
                noticeNoUiResult2(activity, -2, msg);
            }

            @Override
            public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
                handleThirdLoginResult(activity, channel, result);
            }
        });
    }

    /***
     * third loginThirdWithCallback 第三方登录获取结果，通常第三方登录都在这里处理
     * @param activity
     * @param loginChannel  参考@{@link ThirdChannel}
     */
    public static void loginThirdWithCallback(final Activity activity, final ThirdChannel loginChannel) {
        // Unlike startThirdLogin, results here go through noticeLoginResult, which may show the
        // protocol dialog before a success, and channels other than tourist and email are checked
        // against CHECK_REG first.
        DataAnalyzeUtils.callChooseLoginType(activity, "0", loginChannel.getTag(), "0");
        ThirdController.loginThird(activity, loginChannel, new OnLoginListener() {
            @Override
            public void onLoginCancel(ThirdChannel channel) {
                DataAnalyzeUtils.loginCallBack(activity, "0", channel.getTag(), "0", "0", "cancel");
                noticeLoginResult(activity, -1, null, true);
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {
                DataAnalyzeUtils.loginCallBack(activity, "0", channel.getTag(), "0", "0", msg);
                // Only a channel whose value is 8 has its cached token cleared for the current
                // game id on failure.
                if (channel.getValueInt() == 8) {
                    ConfigUtil.clearLineToken(activity, Global.getInstance().getGameId());
                }
                noticeLoginResult(activity, -2, msg, true);
            }

            @Override
            public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
                DataAnalyzeUtils.loginCallBack(activity, "0", channel.getTag(), "0", "1", "success");
                // The feedback task starts on every successful authorization, before the channel
                // is examined.
                FeedbackManager feedbackManager = FeedbackManager.getInstance(activity);
                feedbackManager.startFeedbackTask();
                if (channel == ThirdChannel.TOURIST) {
                    // A tourist result with code 1 is reported as -2 with its message and is not
                    // stored in Global.
                    LoginResult loginResult = (LoginResult) result.getExtra("login_result");
                    if (loginResult.getCode() == 1) {
                        noticeLoginResult(activity, -2, loginResult.getMsg(), true);
                        return;
                    }
                    // Stored before the cancellation check, so a status-3 login still leaves its
                    // result in Global.
                    Global.getInstance().setLoginResult(loginResult);
                    if (loginResult.isAccountCancellation()){
                        noticeLoginResult(activity, 3,
                                loginResult.getMsg(), true);
                        return;
                    }
                    DataAnalyzeUtils.track(activity, "g_l_callcheck");
                    String suid = loginResult.getSuid();
                    // The suid is saved against the game id and the login type is stamped on the
                    // result before success is reported.
                    ConfigUtil.saveConfigInfo(activity, Global.getInstance().getGameId(), suid);
                    loginResult.setLoginType(channel.getValueInt());
                    DataAnalyzeUtils.loginCheckCallBack(activity, "0", channel.getTag(), "0", "1", "success");
                    noticeLoginResult(activity, 0, loginResult.getMsg(), true);
                } else if (channel == ThirdChannel.EMAIL_LOGIN) {
                    Logger.d("email login not need third check");
                    // The email result is stored without the code check the tourist branch
                    // applies.
                    LoginResult loginResult = (LoginResult) result.getExtra("login_result");
                    Global.getInstance().setLoginResult(loginResult);
                    if (loginResult.isAccountCancellation()){
                        noticeLoginResult(activity, 3,
                                loginResult.getMsg(), true);
                        return;
                    }
                    DataAnalyzeUtils.track(activity, "g_l_callcheck");
                    DataAnalyzeUtils.loginCheckCallBack(activity, "0", channel.getTag(), "0", "1", "success");
                    noticeLoginResult(activity, 0, loginResult.getMsg(), true);
                } else {
                    // Every other channel goes through CHECK_REG, and RegistrationCheckCallback
                    // decides between status 2 and a THIRD_LOGIN request.
                    checkThirdRegistration(activity, channel, result);
                }
            }
        });
    }

    /**
     * Shared success step for the noticeNoUiResult2 paths: the result and its suid are stored
     * before the cancellation check, so even a status-3 login leaves them in Global and the cache.
     */
    private static void onLoginResult(Activity activity, LoginResult loginResult,
                                      final ThirdChannel loginChannel) {
        //设置登录结果
        Global.getInstance().setLoginResult(loginResult);
        //保存suid
        LoginHelper.saveLoginSuid(activity, loginResult);
        if (loginResult.isAccountCancellation()){
            noticeNoUiResult2(activity, 3, loginResult.getMsg());
            return;
        }
        DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
        noticeNoUiResult2(activity, 0, loginResult.getMsg());
    }


    /**
     * Calls DialogStack.removeAllAndFinish only when flagged; noticeNoUiResult2 always passes
     * true.
     */
    private static void dismissLoadingDialog(Activity activity, boolean isShowingProgress) {
        if (isShowingProgress) {
            DialogStack.removeAllAndFinish(activity);
        }
    }
    ///////////////////////////////////////////////not ui 需要全自定义的api/////////////////////////////////////////////////////

    /**
     * 绑定邮箱 [need ui]
     * 邮箱验证码验证
     *
     * @param activity
     * @param email    邮箱
     * @param code     验证码
     */
    public static void verifyEmailAndCode(Activity activity, String email, String code, final OnResultListener listener) {
        // Without a listener nothing is sent, because the verify token would have no receiver.
        if (listener == null) {
            Logger.d("verifyEmailAndCode  listener is null.");
            return;
        }
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code)) {
            Logger.d("verifyEmailAndCode email is empty or code is empty!");
            // Empty input reports -2 with an empty message and no data.
            invokeResultListener(listener, -2, "", "");
            return;
        }
        Logger.d("LoginNoUIManager verifyEmailAndCode .email:" + email);
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.EMAIL_VERIFY_CODE.getFullUrl(),
                params, new ResultCallbackBase<VerifyTokenResult>(VerifyTokenResult.class) {
                    @Override
                    public void onSuccess(VerifyTokenResult result, boolean isNewUser) {
                        Logger.d("verifyEmail..onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                        // A response that reaches onSuccess still carries a code: only code 0
                        // passes the verify token back as krd_data, and any other code becomes -2
                        // with the server message.
                        if (result.getCode() == 0) {
                            String verifyToken = result.getVerifyToken();
                            invokeResultListener(listener, 0, "", verifyToken);
                        } else {
                            Logger.d(LOG_TAG, "verifyEmail..onFailure...statusCode:" + result.getCode() + "..msg:" + result.getMsg());
                            invokeResultListener(listener, -2, result.getMsg(), "");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        Logger.d(LOG_TAG, "verifyEmail..onFailure...statusCode:" + statusCode + "..err:" + err);
                        invokeResultListener(listener, -2, err, "");
                    }
                });
    }


    /**
     * 第三方账号通过快联登录解绑
     * [need ui]
     *
     * @param activity
     * @param userType 解绑的账号类型
     * @param listener 授权结果回调
     */
    public static void unbindAccountWithThird(final Activity activity, final int userType,
                                              final OnResultListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        // The listener is registered before any check, so it is already in place for every
        // noticeBindResult below, including the early failures.
        Global.getInstance().setOnBindListener(listener);
        // Unbinding is gated by Global.isEnableUnbind; when the switch is off, -2 is reported with
        // the raw userType and no authorization starts.
        if (!Global.getInstance().isEnableUnbind()) {
            Logger.d("LoginNoUIManager unbindAccountWithThird 中台解绑开关为开启！！！无法解绑");
            Global.getInstance().noticeBindResult(-2, "unbind not support,switch is off!", userType);
            return;
        }
        Logger.d("LoginNoUIManager unbindAccountWithThird type:" + userType);
        ThirdChannel channel = ThirdChannel.create(userType);
        if (channel == null) {
            Logger.d("LoginNoUIManager unbindAccountWithThird type not support");
            Global.getInstance().noticeBindResult(-2, "type not support", userType);
            return;
        }
        // The user re-authorizes with the third party, and the token and open id from that
        // authorization are what unbindThirdLogin sends as cToken and cUid. Cancel and failure
        // report the raw userType rather than the channel value.
        ThirdController.loginThird(activity, channel, new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
                Logger.d("LoginNoUIManager unbindAccountWithThird onLoginSucceed ");
                unbindThirdLogin(activity, channel, result);
            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {
                Logger.d("LoginNoUIManager unbindAccountWithThird onLoginCancel ");
                Global.getInstance().noticeBindResult(-1, null, userType);
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {
                Logger.d("LoginNoUIManager unbindAccountWithThird onLoginFailed err:" + msg);
                Global.getInstance().noticeBindResult(-2, msg, userType);
            }
        });
    }

    /**
     * Reports without the protocol dialog and then clears the dialog stack; any Throwable from
     * either step is caught and dropped, so callers never see it.
     */
    public static void noticeNoUiResult2(Activity activity, int status, String msg) {
        try {
            Global.getInstance().noticeNoUiResult(status, msg);
            dismissLoadingDialog(activity, true);
        } catch (Throwable e) {
        }
    }

    /**
     * Only status 0 with a stored LoginResult whose protocol result asks to be shown gets the
     * ProtocolNewDialog. The notice then waits for the dialog callback: acceptance reports the
     * original status and msg, refusal reports -2 with the refusal message. Every other status,
     * and every case without that protocol request, is reported at once.
     */
    public static void noticeLoginResult(final Activity activity, final int status, final String msg, final boolean isShowingProgress) {
        try {
            LoginResult loginResult = Global.getInstance().getLoginResult();
            if (loginResult != null && loginResult.getProtocolResult().showProtocol()
                    && status == 0) {
                Log.d(LOG_TAG, "noticeLoginResult...show protocol: " + status + " " + msg);
                DialogStack.showDialogWithData(activity,
                        ProtocolNewDialog.class,
                        DialogStack.createParams().add("key_overlay", Boolean.TRUE)
                                .add("protocol_items", loginResult.getProtocolResult())
                                .add("k_callback", new IStatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        Log.d(LOG_TAG, "noticeLoginResult..protocol..success:" + status + " " + msg);
                                        Global.getInstance().noticeNoUiResult(status, msg);
                                        dismissLoadingDialog(activity, isShowingProgress);
                                    }

                                    @Override
                                    public void onFailed(String msg) {
                                        Log.d(LOG_TAG, "noticeLoginResult..protocol..refuse: " + msg);
                                        Global.getInstance().noticeNoUiResult(-2, msg);
                                        dismissLoadingDialog(activity, isShowingProgress);
                                    }
                                }));
            } else {
                Log.d(LOG_TAG, "noticeLoginResult...no protocol show: " + status + " " + msg);
                Global.getInstance().noticeNoUiResult(status, msg);
                dismissLoadingDialog(activity, isShowingProgress);
            }
        } catch (Throwable e) {
            Log.d(LOG_TAG, "noticeLoginResult: " + e.getMessage());
            Global.getInstance().noticeNoUiResult(status, msg);
            dismissLoadingDialog(activity, isShowingProgress);
        }
    }

    /**
     * 重新绑定邮箱
     * [need ui]
     *
     * @param context
     * @param oldEmail
     * @param newEmail
     * @param code
     */
    public static void changeBindEmail(final Activity context, final String oldEmail, final String newEmail, String code, final OnResultListener listener) {
        // All three values must be nonempty; listener may be null here, since invokeResultListener
        // only logs a null one.
        if (TextUtils.isEmpty(oldEmail) || TextUtils.isEmpty(newEmail) || TextUtils.isEmpty(code)) {
            Logger.d("changeBindEmail got empty param..oldEmail:" + oldEmail + ",newEmail:" + newEmail + ",code:" + code);
            invokeResultListener(listener, -2, "got empty param", "");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("oldEmail", oldEmail);
        params.put("newEmail", newEmail);
        params.put("code", code);
        // Without a stored login an empty accessToken is sent rather than leaving the key out.
        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult != null) {
            params.put("accessToken", loginResult.getAccessToken());
        } else {
            params.put("accessToken", "");
        }
        TrackDataBuilder.track( context, UrlConfig.ApiEndpoint.EMAIL_NEW_VERIFY_CODE.getFullUrl(), params,
                new ResultCallbackBase<ChangeEmailBindResult>(ChangeEmailBindResult.class) {
                    @Override
                    public void onSuccess(ChangeEmailBindResult result, boolean isNewUser) {
                        Logger.d(LOG_TAG, "changeBindEmail..onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                        // On success the new email and the returned nickname are pushed into
                        // Global before the listener hears 0; the result code is not checked,
                        // unlike in verifyEmailAndCode.
                        Global.getInstance().updateNewEmail(context, oldEmail, newEmail, result.getNickName());
                        invokeResultListener(listener, 0, "", "");
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        Logger.d(LOG_TAG, "changeBindEmail..onFailure...statusCode:" + statusCode + "..err:" + err);
                        invokeResultListener(listener, -2, err, "");
                    }
                });
    }

    /**
     * 邮箱与密码重置
     * [need ui]
     *
     * @param activity
     * @param email       邮箱号
     * @param password    重置的密码
     * @param verifyToken
     * @param listener
     */
    public static void resetEmailPassword(final Activity activity, final String email, final String password,
                                          final String verifyToken, int bindStatus, final IStatusListener listener) {
        if (listener == null) {
            return;
        }
        Logger.d("LoginNoUIManager resetEmailPassword email:" + email);
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("verifyToken", verifyToken);
        // Sends 0 when bindStatus satisfies StatusCodes.isCode1 or isCode8, otherwise 1.
        params.put("pwdAddOrUpdate",
                StatusCodes.isCode1(bindStatus) || StatusCodes.isCode8(bindStatus) ? 0 : 1);
        // accessToken is left out entirely when no login is stored, whereas changeBindEmail sends
        // an empty one.
        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult != null) {
            params.put("accessToken", loginResult.getAccessToken());
        }
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.EMAIL_RESET_PWD.getFullUrl(),
                params, new ResultCallbackBase<Result>(Result.class) {
                    @Override
                    public void onSuccess(Result result, boolean isNewUser) {
                        Logger.d("email reset password onSuccess...result.code:" + result.getCode()
                                + "..result.msg:" + result.getMsg());
                        // The new password is saved to history only after the server accepts it,
                        // and before the listener is told.
                        LoginUtil.saveHistoryPassword(activity, password);
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        // The failure is tracked as event g_email_bind_code_failed with
                        // alternating key and value pairs for the message and status code.
                        EventTracker.track(activity, "g_email_bind_code_failed",
                                new Object[]{"msg", err,
                                        "code", Integer.valueOf(statusCode)});
                        Logger.d("email reset password..." + "onFailure...statusCode:" + statusCode
                                + "..err:" + err);
                        listener.onFailed(err);
                    }
                });
    }

    /**
     * 获取当前绑定的账号信息 [need ui]
     *
     * @param activity
     */
    public static void queryAccountBindStatus(final Activity activity, final OnResultListener listener) {
        if (listener == null) {
            return;
        }
        Logger.d("LoginNoUIManager queryAccountBindStatus ...");
        LoginResult loginResult = Global.getInstance().getLoginResult();
        // A bind status can only be queried for a stored login; otherwise -2 with "not login" is
        // reported.
        if (loginResult == null) {
            Logger.d("LoginNoUIManager login result is null .");
            invokeResultListener(listener, -2, "not login", "");
            return;
        }
        Logger.d("LoginNoUIManager queryAccountBindStatus start .");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("accessToken", loginResult.getAccessToken());
        TrackDataBuilder.track( activity, UrlConfig.ApiEndpoint.QUERY_BIND.getFullUrl(), params,
                new ResultCallback<BindStatus>() {
                    @Override
                    public BindStatus getResponseResultObject() {
                        return new BindStatus();
                    }

                    @Override
                    public void onSuccess(BindStatus result, boolean isNewUser) {
                        Logger.d("LoginNoUIManager queryAccountBindStatus onSuccess data:" + result.getJsonStr());
                        // The bind status goes back unparsed as its JSON string in krd_data, and
                        // the listener parses it.
                        invokeResultListener(listener, 0, "", result.getJsonStr());
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        Logger.d("LoginNoUIManager queryAccountBindStatus on fail statusCode:" + statusCode + ";err:" + err);
                        invokeResultListener(listener, -2, err, "");
                    }
                });
    }

    /**
     * Packs status, msg and data into an Intent under state, msg and krd_data, the same keys the
     * OnResultListener adapters above read, and calls onResult on the calling thread.
     */
    public static void invokeResultListener(OnResultListener listener, int status, String msg, String data) {
        Logger.d("LoginNoUIManager callbackInvoker ...status:" + status + ";msg:" + msg + ";data:" + data);
        if (listener == null) {
            Logger.d("LoginNoUIManager callbackInvoker ...onResultListener is null.");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("state", status);
        intent.putExtra("msg", msg);
        intent.putExtra("krd_data", data);
        listener.onResult(intent);
    }


    /**
     * 绑定第三方 [need ui]
     *
     * @param type     绑定的账号类型
     * @param listener 绑定结果
     */
    public static void bindAccountWithThird(final Activity activity, final int type, final OnResultListener listener) {
        if (listener == null) {
            return;
        }
        // The listener is registered first, so the unknown-type failure below and the later bind
        // result both go through noticeBindResult.
        Global.getInstance().setOnBindListener(listener);
        Logger.d("LoginNoUIManager bindAccountWithThird type:" + type);
        ThirdChannel channel = ThirdChannel.create(type);
        if (channel == null) {
            Global.getInstance().noticeBindResult(-2, "type not support", type);
            return;
        }
        // Success hands the fresh third-party token to bindThirdLogin; cancel reports -1 with no
        // message and failure -2, both tagged with the raw type.
        ThirdController.loginThird(activity, channel, new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
                Logger.d("LoginNoUIManager bindAccountWithThird onLoginSucceed ");
                bindThirdLogin(activity, channel, result);
            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {
                Logger.d("LoginNoUIManager bindAccountWithThird onLoginCancel ");
                Global.getInstance().noticeBindResult(-1, null, type);
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {
                Logger.d("LoginNoUIManager bindAccountWithThird onLoginFailed err:" + msg);
                Global.getInstance().noticeBindResult(-2, msg, type);
            }
        });
    }

    /**
     * 绑定邮箱  [need ui]
     *
     * @param activity
     * @param email    email
     * @param password 密码
     * @param verifyToken
     * @param listener 绑定结果
     */
    public static void bindAccountWithEmail(final Activity activity, final String email,
                                            final String password, final String verifyToken,
                                            final OnResultListener listener) {
        if (listener == null) {
            return;
        }
        Global.getInstance().setOnBindListener(listener);
        Logger.d("LoginNoUIManager bindAccountWithEmail email:" + email);
        // Email, password and verify token are all required; a missing one reports -2 under the
        // email channel value.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(verifyToken)) {
            Global.getInstance().noticeBindResult(-2, "params is empty", ThirdChannel.EMAIL_LOGIN.getValueInt());
            return;
        }
        ThirdChannel emailChannel = ThirdChannel.EMAIL_LOGIN;
        // The email bind is reshaped into a third-party result so that bindThirdLogin can send it:
        // verifyToken becomes cToken, while email and password travel in the extra JSON.
        com.ralsatec.global.third.domain.LoginResult thirdLoginRet = new com.ralsatec.global.third.domain.LoginResult(emailChannel);
        thirdLoginRet.setAccessToken(verifyToken);
        thirdLoginRet.putExtra("email", email);
        thirdLoginRet.putExtra("password", password);
        bindThirdLogin(activity, emailChannel, thirdLoginRet);
    }

    /**
     * 解绑邮箱 [need ui]
     *
     * @param activity
     * @param email    email
     * @param verifyToken
     * @param listener 绑定结果
     */
    public static void unbindAccountWithEmail(final Activity activity, final String email,
                                              final String verifyToken, final OnResultListener listener) {
        if (listener == null) {
            return;
        }
        Global.getInstance().setOnBindListener(listener);
        Logger.d("LoginNoUIManager unbindAccountWithEmail email:" + email);
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(verifyToken)) {
            Global.getInstance().noticeBindResult(-2, "params is empty", ThirdChannel.EMAIL_LOGIN.getValueInt());
            return;
        }
        ThirdChannel emailChannel = ThirdChannel.EMAIL_LOGIN;
        // Here the email is set as openId, so it is sent as cUid, with verifyToken as cToken; no
        // extras are added.
        com.ralsatec.global.third.domain.LoginResult third = new com.ralsatec.global.third.domain.LoginResult(emailChannel);
        third.setAccessToken(verifyToken);
        third.setOpenId(email);
        unbindThirdLogin(activity, emailChannel, third);
    }

}
