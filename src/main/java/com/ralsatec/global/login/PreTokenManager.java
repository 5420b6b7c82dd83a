/*
 * Performs a silent pre-login from the most recently saved user so that Global holds a pre-token
 * and a login result. getPreToken uses a tourist login when no user is saved or the saved type is
 * 0, skips types 9 and 11, and otherwise replays the saved third-party credentials against
 * THIRD_LOGIN. Both success paths discard their result if LoginStep.START_LOGIN is already
 * registered; otherwise they store the access token as pre-token, save the login result and suid,
 * notify the pre-token listener and send analytics. Failures and cancellations are ignored.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.loginstep.LoginStep;
import com.ralsatec.global.loginstep.LoginStepRegistry;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

public class PreTokenManager {
    private static final String TAG = "hgsdk." + PreTokenManager.class.getName();

    /**
     * context must be an Activity, since it is cast for ThirdController.loginThird.
     */
    private static void touristLogin(final Context context) {
        ThirdController.loginThird((Activity) context, ThirdChannel.TOURIST, new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, LoginResult loginResult) {
                // Once an explicit login has started (START_LOGIN registered) the tourist result
                // is discarded and nothing is stored or notified.
                if (LoginStepRegistry.getInstance().contains(LoginStep.START_LOGIN)) {
                    return;
                }
                DataAnalyzeUtils.loginCallBack(context, "0", channel.getTag(), "0", "1", "success");
                // The domain LoginResult travels in the third-party result's extras under
                // "login_result"; its access token becomes the pre-token and its suid is saved as
                // the config for the current game.
                com.ralsatec.global.domain.LoginResult result = (com.ralsatec.global.domain.LoginResult) loginResult.getExtra("login_result");
                Global.getInstance().setPreToken(result.getAccessToken());
                ConfigUtil.saveConfigInfo(context, Global.getInstance().getGameId(), result.getSuid());
                result.setLoginType(channel.getValueInt());

                DataAnalyzeUtils.track(context, "g_l_callcheck");
                Global.getInstance().setLoginResult(result);
                LoginHelper.saveLoginSuid(context, result);
                // Listeners are notified only after the result and suid are stored.
                Global.getInstance().noticeOnPreTokenListener();
                DataAnalyzeUtils.loginCheckCallBack(context, "0", channel.getTag(), "0", "1", "success");
            }

            // Failure and cancel are ignored, so no pre-token is set and no listener is notified.
            @Override
            public void onLoginFailed(ThirdChannel channel, String error) {

            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {

            }
        });
    }

    public static void getPreToken(final Context context) {
        Logger.d("preGetToken");
        SdkUser lastUser = LoginHelper.getLatestUser(context);
        if (lastUser == null) {
            touristLogin(context);
        } else {
            loginWithSavedUser(context, lastUser);
        }
    }

    private static void loginWithSavedUser(final Context context, SdkUser sdkUser) {
        int loginType = sdkUser.loginType;
        Logger.d( "UserManager...doLogin loginType:" + loginType);
        // Type 0 replays a tourist login, 9 and 11 do no pre-login, and any other value is mapped
        // through ThirdChannel.create, where an unknown type is only logged.
        switch (loginType) {
            case 0:
                touristLogin(context);
                break;
            case 9:
                //不做预登录
                break;
            case 11:
                //不做预登录
                break;
            default:
                ThirdChannel thirdChannel = ThirdChannel.create(loginType);
                if (thirdChannel != null) {
                    loginWithThirdChannel(context, sdkUser, thirdChannel);
                } else {
                    Logger.d( "UserManager...doLogin thirdChannel is null");
                }
                break;
        }
    }

    private static void loginWithThirdChannel(final Context context, final SdkUser sdkUser, final ThirdChannel channel) {
        // Replays the saved thirdToken, openid and extra; the object that receives the response is
        // built by LoginFlow.buildLoginResult from the same saved fields plus loginName.
        TrackDataBuilder.track(context, ApiEndpoint.THIRD_LOGIN.getFullUrl(), LoginFlow.buildThirdLoginParams(channel.getValueInt(), sdkUser.thirdToken, sdkUser.openid, sdkUser.extra), new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
            @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                return LoginFlow.buildLoginResult(channel.getValueInt(), sdkUser.thirdToken, sdkUser.openid, sdkUser.extra, sdkUser.loginName);
            }

            @Override
            public void onSuccess(com.ralsatec.global.domain.LoginResult data, boolean idempotent) {
                // Same START_LOGIN guard as the tourist path; unlike it, this path saves no config
                // and does not set loginType.
                if (LoginStepRegistry.getInstance().contains(LoginStep.START_LOGIN)) {
                    return;
                }
                DataAnalyzeUtils.loginCallBack(context, "0", channel.getTag(), "0", "1", "success");
                Global.getInstance().setPreToken(data.getAccessToken());

                DataAnalyzeUtils.track(context, "g_l_callcheck");
                Global.getInstance().setLoginResult(data);
                LoginHelper.saveLoginSuid(context, data);
                //已注销的账号不通知cp
                if (!data.isAccountCancellation) {
                    Log.d(TAG,"pre token notice cp");
                    Global.getInstance().noticeOnPreTokenListener();
                } else {
                    Log.d(TAG,"pre token, this account is cancelation not notice cp");
                }
                DataAnalyzeUtils.loginCheckCallBack(context, "0", channel.getTag(), "0", "1", "success");
            }

            @Override
            public void onFailure(int i, String s) {

            }
        });
    }
}
