/*
 * Implements Discord login as a web flow. It asks the server for a login URL and shows that URL in
 * ThirdWebLoginDialog on the dialog stack. init does nothing and isSessionValid always returns
 * false, so every login makes a fresh server request.
 */
package com.ralsatec.global.third;

import android.app.Activity;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.WebLoginResult;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.ThirdWebLoginDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ThirdDiscord extends BaseThird {

    public ThirdDiscord(Activity mActivity) {
        super(mActivity);
    }

    @Override
    public void init(Map<String, Object> params) {

    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.DISCORD;
    }

    @Override
    public void login(OnLoginListener listener) {
        Logger.d("hgsdk", "rq discord...login...g");
        Map<String, Object> params = new HashMap<>();
        // The request carries the channel's numeric userType value.
        params.put("userType", ThirdChannel.DISCORD.getValueInt());
        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.DISCORD_LOGIN.getFullUrl(), params, new ResultCallbackBase<WebLoginResult>(WebLoginResult.class) {
            @Override
            public void onFailure(int code, String s) {
                Logger.d("hgsdk", "discord get url onFailure ");
                // A request failure reaches the caller as onLoginFailed with the server's message
                // and no dialog is shown.
                listener.onLoginFailed(ThirdChannel.DISCORD, s);
            }

            @Override
            public void onSuccess(WebLoginResult webLoginResult, boolean externalCacheData) {
                Logger.d("hgsdk", "discord...url...success:" + webLoginResult.getLoginUrl());
                // The same listener is handed to the dialog under "login_listener", so the dialog,
                // not this class, reports the final login outcome.
                DialogStack.ParamBuilder<String, Object> paramBuilder = DialogStack.createParams().add("login_listener", listener);
                // "login_plat" passes the channel to the shared web-login dialog, which also
                // serves other channels.
                paramBuilder.add("key_overlay", true).add("loginUrl", webLoginResult.getLoginUrl()).add("login_plat", ThirdChannel.DISCORD);
                DialogStack.createAndShowDialog(mActivity, ThirdWebLoginDialog.class, paramBuilder, false);
            }
        });
    }
}
