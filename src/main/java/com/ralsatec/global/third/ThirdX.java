/*
 * Logs in for ThirdChannel.TWITTER through an external browser. It fetches a login URL from the
 * server, opens it with ACTION_VIEW, then waits for the static deliverAccessToken to be called
 * with a token. The listener and the received flag are static so deliverAccessToken can reach them
 * without an instance, while loginBrowserOpened belongs to the instance. After the browser was
 * opened, the next resume schedules a one-second check that reports a cancel if no result has
 * arrived.
 */
package com.ralsatec.global.third;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.WebLoginResult;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ThirdX extends BaseThird {

    /**
     * Shared across instances; set by login and cleared by clearLoginState, so only the latest
     * request's listener is kept.
     */
    private static OnLoginListener pendingLoginListener;
    /**
     * Set true by deliverAccessToken whether or not a token came with it, and read by the delayed
     * check in onResume.
     */
    private static boolean resultReceived = false;

    /**
     * Set only after startActivity succeeds, so a failed open never triggers the resume check.
     */
    private boolean loginBrowserOpened = false;

    public ThirdX(Activity mActivity) {
        super(mActivity);
    }

    @Override
    public void init(Map<String, Object> params) {

    }

    private void clearLoginState() {
        loginBrowserOpened = false;
        resultReceived = false;
        pendingLoginListener = null;
    }

    /**
     * Clearing state here means a deliverAccessToken arriving after destroy finds no listener and
     * returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("hgsdk", "ThirdX onDestroy ..");
        clearLoginState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("ThirdX  onResume ...");

        // The flag is cleared before posting, so one browser opening schedules at most one check.
        // For example, the user returns without a token, resume runs at 0 ms, and at 1000 ms
        // resultReceived is still false, so onLoginCancel fires; if a token arrived within that
        // second, no cancel is sent.
        if (loginBrowserOpened) {
            loginBrowserOpened = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!resultReceived && pendingLoginListener != null) {
                    pendingLoginListener.onLoginCancel(ThirdChannel.TWITTER);
                }
            }, 1000);
        }
    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.TWITTER;
    }

    @Override
    public void login(OnLoginListener listener) {
        // Resets state from any earlier attempt before the new listener is stored.
        clearLoginState();
        Logger.d("hgsdk", "rq twitter x...login...g");
        Map<String, Object> params = new HashMap<>();
        params.put("userType", ThirdChannel.TWITTER.getValueInt());
        params.put("plat", 0);
        params.put("innerBrowser", 1);

        // 存入static变量
        pendingLoginListener = listener;

        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.DISCORD_LOGIN.getFullUrl(), params, new ResultCallbackBase<WebLoginResult>(WebLoginResult.class) {
            @Override
            public void onFailure(int code, String s) {
                Logger.d("hgsdk", "discord get url onFailure ");
                listener.onLoginFailed(ThirdChannel.TWITTER, s);
            }

            @Override
            public void onSuccess(WebLoginResult webLoginResult, boolean externalCacheData) {
                Logger.d("hgsdk", "x...url...success:" + webLoginResult.getLoginUrl());

                // Posted to the UI thread so that startActivity and the loginBrowserOpened write
                // happen on the main thread, where onResume reads the flag.
                mActivity.runOnUiThread(() -> openLoginUrl(webLoginResult.getLoginUrl(), listener));
            }
        });
    }

    /**
     * An empty or null token is reported as a cancel. Otherwise a LoginResult with the token and
     * extra "version" = "v3" goes to onLoginSucceed. The listener is not cleared afterwards.
     */
    public static void deliverAccessToken(String accessToken) {
        resultReceived = true;
        if (pendingLoginListener == null) {
            return;
        }
        if (TextUtils.isEmpty(accessToken)) {
            pendingLoginListener.onLoginCancel(ThirdChannel.TWITTER);
            return;
        }
        LoginResult result = new LoginResult(ThirdChannel.TWITTER);
        result.setAccessToken(accessToken);
        result.putExtra("version", "v3");
        pendingLoginListener.onLoginSucceed(ThirdChannel.TWITTER, result);
    }

    /**
     * Reports onLoginFailed to the passed listener, not the static one, when the URL is empty,
     * when no activity handles the VIEW intent, or when building or starting the intent throws.
     */
    private void openLoginUrl(String loginUrl, OnLoginListener listener) {
        if (TextUtils.isEmpty(loginUrl)) {
            listener.onLoginFailed(ThirdChannel.TWITTER, "empty login url");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivity(intent);
                loginBrowserOpened = true;
            } else {
                listener.onLoginFailed(ThirdChannel.TWITTER, "no browser handle this operation");
            }
        } catch (Throwable e) {
            Logger.d("hgsdk", "x...open outer browser err:" + e.getMessage());
            listener.onLoginFailed(ThirdChannel.TWITTER, "open outer browser err");
        }
    }
}
