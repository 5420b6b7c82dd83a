/*
 * Facebook login channel on top of BaseThird, and init must run before login. init reads FB_APP_ID
 * and FB_CLIENT_TOKEN from the params, sets up the SDK, creates this instance's callback manager
 * and clears any current access token. login registers a callback with that manager and starts a
 * read-permission login. The outcome returns through onActivityResult, which the host must
 * forward, and is turned into the domain LoginResult for the listener.
 */
package com.ralsatec.global.third.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.Logger;

import java.util.Arrays;
import java.util.Map;

public class ThirdFB extends BaseThird {
    private static final String TAG = "hgsdk.plugin.ThirdFB";
    private String mAppId;
    private String mClientToken;

    private CallbackManager mCallbackManager;

    public ThirdFB(Activity activity) {
        super(activity);
    }

    @Override
    public void login(final OnLoginListener loginListener) {
        Logger.d(TAG, "login");
        // mAppId stays empty until init finds an app id, so a login before that fails at once.
        if ((TextUtils.isEmpty(mAppId))) {

            if (loginListener != null) {
                loginListener.onLoginFailed(ThirdChannel.FB, "Not set Facebook ApplicationId");
            }
            return;
        }

        // Registered before the login starts so that the result delivered through mCallbackManager
        // finds it.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                String token = accessToken.getToken();
                if (loginListener != null) {
                    Logger.d(TAG, "fb..login..onSuccess");
                    // Fully qualified because the Facebook SDK's LoginResult is the imported name
                    // in this file.
                    com.ralsatec.global.third.domain.LoginResult result =
                            new com.ralsatec.global.third.domain.LoginResult(getChannel());
                    result.setAccessToken(token);
                    // The uid is read from the current token, which the SDK sets on a successful
                    // login, not from loginResult.
                    result.setUid(AccessToken.getCurrentAccessToken().getUserId());

                    Profile profile = Profile.getCurrentProfile();
                    // The profile may not be loaded yet, and then username stays null.
                    if (profile != null) {
                        result.setUsername(profile.getName());
                    }
                    loginListener.onLoginSucceed(getChannel(), result);
                }
                // Runs even without a listener, so no Facebook session is kept once the token has
                // been handed over.
                LoginManager.getInstance().logOut();

            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "onCancel");
                if (loginListener != null) {
                    loginListener.onLoginCancel(ThirdChannel.FB);
                }
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                String message = error.getMessage();
                Logger.d(TAG, "onError, e=" + message);
                if (loginListener != null) {
                    loginListener.onLoginFailed(ThirdChannel.FB, error.getMessage());
                }
                LoginManager.getInstance().logOut();
            }
        });

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            Logger.d(TAG, "Already logined logout!");
            LoginManager.getInstance().logOut();
            return;
        }


        // Requests only public_profile and email.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.FB;
    }

    @Override
    public void init(Map<String, Object> params) {
        if (params != null) {
            mAppId = (String) params.get("FB_APP_ID");
            // Without an app id, init stops before the SDK is touched and leaves mCallbackManager
            // null.
            if(TextUtils.isEmpty(mAppId)) {
                Logger.e("未配置[FB_APP_ID]");
                return;
            }
            mClientToken = (String) params.get("FB_CLIENT_TOKEN");
            if(TextUtils.isEmpty(mClientToken)) {
                Logger.e("未配置[FB_CLIENT_TOKEN]");
            }

            FacebookSdk.setApplicationId(mAppId);
            FacebookSdk.setClientToken(mClientToken);
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());

            mCallbackManager = CallbackManager.Factory.create();
            //先退出
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Override
    public boolean isSessionValid() {
        // Always reports no valid session.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("ThirdFB onActivityResult..." );
        // Guards the case where init never created the manager; the registered login callback
        // depends on this forwarding.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
