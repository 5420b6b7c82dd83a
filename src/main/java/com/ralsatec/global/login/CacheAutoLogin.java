/*
 * Resumes a login from a cached SdkUser record with no user input. autoLogin first offers the
 * record to loginByType, which handles the suid, account and email token types and sends each
 * result Intent to handleLoginResult. Any other type is mapped to a ThirdChannel. The code then
 * either reruns that channel's authorization (no cached third token, or the OPPO channel) or
 * replays the cached token against the third-login endpoint. Every success ends in
 * onCacheLoginSuccess. Every failure opens the login page, and a rejected token replay also wipes
 * the latest user's cached credentials from the history list.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 使用缓存进行自动登录
 */
public class CacheAutoLogin {

    public static void autoLogin(final Activity activity, SdkUser sdkUser) {
        try {
            // Tracked before the null check, so the event is recorded even when there is no cached
            // user.
            DataAnalyzeUtils.track(activity, "g_l_cachelogin");
            Logger.d("hgsdk", "cacheAutoLogin");
            // A null record returns without opening the login page, so the caller is left on its
            // current screen.
            if (sdkUser == null) {
                Logger.d("hgsdk", "cacheAutoLogin sdkUser is null, return");
                return;
            }
            int loginType = sdkUser.loginType;
            Logger.d("hgsdk", "cacheAutoLogin loginType:" + loginType);

            // 本地登录类型
            if (loginByType(activity, sdkUser, loginType)) {
                Logger.d("hgsdk", "cacheOwnLogin ...return");
                return;
            }

            //三方账号
            ThirdChannel loginChannel = ThirdChannel.create(loginType);
            // When create returns null, the tourist channel is used, so the record still goes
            // through the third-party path below.
            if (loginChannel == null) {
                loginChannel = ThirdChannel.TOURIST;
            }

            String thirdToken = sdkUser.thirdToken;
            String openid = sdkUser.openid;
            String extra = sdkUser.extra;
            String loginName = sdkUser.loginName;

            // With no cached token there is nothing to replay, so the channel's own authorization
            // is run again instead.
            if (TextUtils.isEmpty(thirdToken)) {
                //获取不到三方登录参数，走三方授权。
                Logger.d("hgsdk", "cacheAutoLogin token is null...go...third");
                loginThird(activity, loginChannel);
                return;
            }

            // Channels are compared by their int value, and OPPO always reauthorizes even when a
            // cached token exists.
            if (loginChannel.getValueInt() == ThirdChannel.OPPO_LOGIN.getValueInt()) {
                Logger.d("hgsdk", "cacheAutoLogin oppo.third.login");
                loginThird(activity, loginChannel);
                return;
            } else {
                loginWithThirdToken(activity, loginChannel, thirdToken, openid, extra, loginName, sdkUser.accessToken);
            }
        } catch (Exception e) {
            // Only exceptions thrown while this method runs reach here; each one sends the user to
            // the login page with arguments false, true.
            CommonUtils.startLoginPage(activity, false, true);
            e.printStackTrace();
        }

    }

    /**
     * Returns true only for the three local types, after recording the choice and starting an
     * async login with a final argument of true. Returns false with no side effects for any other
     * type. Each callback passes cancelAble false, so a failed result opens the login page with
     * (false, true).
     */
    public static boolean loginByType(final Activity activity, SdkUser sdkUser, int loginType) {
        if (loginType == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            DataAnalyzeUtils.chooseLoginType(activity, "0", ThirdChannel.SUID_PSD_LOGIN.getTag(), "0");
            LoginUtil.loginBySuidToken(activity, sdkUser.sdkUserId, sdkUser.accessToken,
                    new OnResultListener() {
                        @Override
                        public void onResult(Intent loginBroadCastResult) {
                            handleLoginResult(activity, loginBroadCastResult, ThirdChannel.SUID_PSD_LOGIN.getTag(), false);
                        }

                    }, true);
            return true;
        } else if (loginType == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
            DataAnalyzeUtils.chooseLoginType(activity, "0", ThirdChannel.ACCOUNT_PSD_LOGIN.getTag(), "0");
            LoginUtil.loginByAccountToken(activity, sdkUser.loginName, sdkUser.accessToken,
                    new OnResultListener() {
                        @Override
                        public void onResult(Intent loginBroadCastResult) {
                            handleLoginResult(activity, loginBroadCastResult, ThirdChannel.ACCOUNT_PSD_LOGIN.getTag(), false);
                        }

                    }, true);
            return true;
        } else if (loginType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            DataAnalyzeUtils.chooseLoginType(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(), "0");
            // The email path passes null and mode 2, and uses the record's emailToken instead of
            // its accessToken.
            LoginUtil.loginEmailWithType(activity, null, 2, sdkUser.loginName, sdkUser.emailToken, new OnResultListener() {
                @Override
                public void onResult(Intent loginBroadCastResult) {
                    handleLoginResult(activity, loginBroadCastResult, ThirdChannel.EMAIL_LOGIN.getTag(), false);

                }
            }, true);
            return true;
        }
        return false;
    }

    /**
     * Success hands the channel's result to LoginFlow.thirdPartyLogin. Failure and cancel both
     * record the outcome (the message, or "cancel"), show a long toast and open the login page.
     * Unlike onCacheLoginFailed, neither of them clears the cached record.
     */
    private static void loginThird(final Activity activity, ThirdChannel loginChannel) {
        Logger.d("hgsdk", "loginThird");
        ThirdController.loginThird(activity, loginChannel, new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel loginChannel, com.ralsatec.global.third.domain.LoginResult loginResult) {
                LoginFlow.thirdPartyLogin(activity, loginChannel, loginResult, null, true);
            }

            @Override
            public void onLoginFailed(ThirdChannel loginChannel, String msg) {
                Logger.d("hgsdk", "cacheAutoLogin...third.login..error..error:" + msg);
                DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "0", msg);
                CommonUtils.showToast(activity, msg, Toast.LENGTH_LONG);
                CommonUtils.startLoginPage(activity, false, true);
            }

            @Override
            public void onLoginCancel(ThirdChannel loginChannel) {
                DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "0", "cancel");
                Logger.d("hgsdk", "cacheAutoLogin...third.login..error..cancel");
                CommonUtils.showToast(activity, activity.getResources().getString(R.string.hg_str_login_cancle), Toast.LENGTH_LONG);
                CommonUtils.startLoginPage(activity, false, true);
            }
        });
    }

    /**
     * Sends the cached third token to the THIRD_LOGIN endpoint. getResponseResultObject supplies a
     * LoginResult prebuilt from the cached channel, token, openid, extra and email_name. Success
     * goes on with the channel tag, and the isFromCache flag is not used.
     */
    public static void loginWithThirdToken(final Activity activity, final ThirdChannel loginChannel, final String token,
                                           final String openid, final String extra, final String email_name, final String accessToken) {
        DataAnalyzeUtils.chooseLoginType(activity, "0", loginChannel.getTag(), "0");

        HashMap<String, Object> parameterMap = LoginFlow.buildThirdLoginParams(loginChannel.getValueInt(), token, openid, extra);
        // Both keys are put after buildThirdLoginParams returns, so they replace any entries of
        // the same name in its map.
        parameterMap.put("autoLogin", "1");
        parameterMap.put("accessToken", accessToken);
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), parameterMap,
                new ResultCallback<LoginResult>() {
                    @Override
                    public LoginResult getResponseResultObject() {
                        return LoginFlow.buildLoginResult(loginChannel.getValueInt(), token, openid, extra, email_name);
                    }

                    @Override
                    public void onFailure(int responseCode, String message) {
                        onCacheLoginFailed(activity, responseCode, message, loginChannel);
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult, boolean isFromCache) {
                        onCacheLoginSuccess(activity, loginChannel.getTag(), loginResult);
                    }
                });
    }

    private static void onCacheLoginSuccess(Activity activity, String loginChannel, LoginResult loginResult) {
        LoginFlow.checkProtocolThenLogin(activity, loginChannel, loginResult, false);
    }

    /**
     * Clears the latest user before opening the login page, so the stored record no longer holds
     * the rejected token, openid or name.
     */
    private static void onCacheLoginFailed(Activity activity, int responseCode, String message, ThirdChannel loginChannel) {
        Logger.d("hgsdk", "cacheAutoLogin...cache.login..error..code:" +
                responseCode + " error:" + message);
        clearLatestLoginUser(activity);

        DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "0", message);
        CommonUtils.startLoginPage(activity, false, true);
    }

    /**
     * A missing "state" extra reads as -1 and counts as failure, and only states 0 and 3 count as
     * success. On success, the result comes from Global rather than the Intent, so the login call
     * must already have stored it there. On failure, the page flags are cancelAble and its
     * inverse; for example, false gives (false, true).
     */
    public static void handleLoginResult(Activity context, Intent loginBroadCastResult, String channle, boolean cancelAble) {
        int loginResultState = loginBroadCastResult.getIntExtra("state", -1);
        if (loginResultState == 0 || loginResultState == 3) {
            CacheAutoLogin.onCacheLoginSuccess(context, channle, Global.getInstance().getOurLoginResult());
        } else {
            CommonUtils.startLoginPage(context, cancelAble, !cancelAble);
            String msg = loginBroadCastResult.getStringExtra("msg");
            CommonUtils.showToast(context, msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Uses the same success test, but casts the context to Activity on success, so a non-Activity
     * context throws there. A failure only shows a toast and opens no login page.
     */
    public static void handleLoginResultForContext(Context context, Intent loginBroadCastResult, String channle) {
        int loginResultState = loginBroadCastResult.getIntExtra("state", -1);
        if (loginResultState == 0 || loginResultState == 3) {
            CacheAutoLogin.onCacheLoginSuccess((Activity) context, channle, Global.getInstance().getOurLoginResult());
        } else {
            String msg = loginBroadCastResult.getStringExtra("msg");
            CommonUtils.showToast(context, msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Finds the first entry flagged as latest, clears that flag and its token, openid, extra,
     * password and loginName, and then stops. accessToken and emailToken stay as they are. The
     * list is written back even when no entry matched, and a null list writes nothing.
     */
    public static void clearLatestLoginUser(Context context) {
        final ArrayList<SdkUser> historyUserList = CommonUtils.getHistoryUserList(context);
        if (historyUserList != null) {
            for (int i = 0; i < historyUserList.size(); i++) {
                SdkUser sdkUser = historyUserList.get(i);
                if (sdkUser.isLatestLoginUser) {
                    sdkUser.isLatestLoginUser = false;

                    sdkUser.thirdToken = "";
                    sdkUser.openid = "";
                    sdkUser.extra = "";
                    sdkUser.password = "";
                    sdkUser.loginName = "";

                    break;
                }
            }
            ObjectCache.getInstance(context).writeObject("loginSwitchAccount", historyUserList);
        }
    }

}
