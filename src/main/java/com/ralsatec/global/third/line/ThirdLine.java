/*
 * Implements the LINE login channel on top of BaseThird using the LINE SDK. init reads the channel
 * id from the key map and must run before login, which passes that id to the SDK. login first
 * looks for a token that ConfigUtil saved earlier for the current game id. If one exists, it
 * reports success straight away; otherwise it opens the LINE login screen with
 * startActivityForResult. The host must forward onActivityResult, which decodes the SDK result,
 * saves the new token and reports success, cancel or failure to the listener kept from login.
 */
package com.ralsatec.global.third.line;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.Arrays;
import java.util.Map;

public class ThirdLine extends BaseThird {

    private static final String TAG = "hgsdk.plugin.ThirdLine";

    private String mChannelId;
    /**
     * Tags the request made in login so that onActivityResult can ignore results meant for other
     * callers.
     */
    private static final int REQUEST_CODE = 373615;
    private OnLoginListener mLoginListener;

    private static LineApiClient lineApiClient;

    public ThirdLine(Activity activity) {
        super(activity);
    }

    /**
     * Always reports no session, even when a saved LINE token exists.
     */
    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public void login(OnLoginListener listener) {
        Logger.d(TAG, "line login");

        // The listener is kept in a field because the result of a launched login arrives later, in
        // onActivityResult.
        mLoginListener = listener;
        try {
            String accessToken = ConfigUtil.getLineToken(mActivity, Global.getInstance().getGameId());
            // A cached token skips the LINE screen, so the LoginResult here carries only the
            // token, with no uid or username.
            if (!TextUtils.isEmpty(accessToken) && mLoginListener != null) {
                Logger.d(TAG, "line login...if");

                LoginResult loginResult = new LoginResult(getChannel());
                loginResult.setAccessToken(accessToken);

                mLoginListener.onLoginSucceed(getChannel(), loginResult);
            } else {
                Logger.d(TAG, "line login...invoke");

                // Launch LINE Login.
                LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                        .scopes(Arrays.asList(Scope.PROFILE))
                        .build();

                Intent loginIntent = LineLoginApi.getLoginIntent(mActivity, mChannelId, params);
                mActivity.startActivityForResult(loginIntent, REQUEST_CODE);
            }
        } catch (Exception e) {
            // Any exception is printed and reported to the listener as a failure.
            e.printStackTrace();
            if (mLoginListener != null) {
                mLoginListener.onLoginFailed(getChannel(), e.toString());
            }
        }
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.LINE;
    }

    @Override
    public void init(Map<String,Object> keys) {
        Logger.d(TAG, "line init");

        // A null map leaves mChannelId unchanged. A missing or empty key only logs an error and
        // does not stop later login calls.
        if (keys != null) {
            mChannelId = (String) keys.get("LINE_CHANNEL_ID");
            Logger.d(TAG, "line init channel id:" + mChannelId);
            if (TextUtils.isEmpty(mChannelId)) {
                Logger.e("未配置[LINE_CHANNEL_ID]");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "line onActivityResult requestCode:" + requestCode);

        // Results for any other request code are logged and dropped without touching the listener.
        if (requestCode != REQUEST_CODE) {
            Logger.e("ERROR", "Unsupported Request");
            return;
        }

        // Login result
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {
            case SUCCESS:
                // Login successful
                String accessToken = result.getLineCredential().getAccessToken().getTokenString();
                Logger.d(TAG, "onActivityResult accessToken received");

                // The token is saved before the listener is told, so the next login call takes the
                // cached-token branch.
                ConfigUtil.saveLineToken(mActivity, Global.getInstance().getGameId(), accessToken);

                if (mLoginListener != null) {
                    LoginResult loginResult = new LoginResult(getChannel());
                    loginResult.setAccessToken(accessToken);
                    loginResult.setUid(result.getLineProfile().getUserId());
                    loginResult.setUsername(result.getLineProfile().getDisplayName());

                    mLoginListener.onLoginSucceed(getChannel(), loginResult);
                }
                break;
            case CANCEL:
                // Login canceled by user
                Logger.d(TAG, "LINE Login Canceled by user.");
                if (mLoginListener != null) {
                    mLoginListener.onLoginCancel(getChannel());
                }
                break;
            // Every response code other than SUCCESS and CANCEL is reported as a failure, with the
            // SDK's error data as text.
            default:
                // Login failed due to other error
                Logger.d(TAG, "Login FAILED:" + result.getErrorData().toString());
                if (mLoginListener != null) {
                    mLoginListener.onLoginFailed(getChannel(), result.getErrorData().toString());
                }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "line onDestroy");
    }
}
