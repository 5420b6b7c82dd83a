/*
 * Implements GameWith login as a web flow. It fetches a login URL from the server and shows it in
 * ThirdWebLoginDialog, and that dialog reports the outcome. init is empty and isSessionValid
 * always returns false.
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

public class ThirdGameWith extends BaseThird {

    public ThirdGameWith(Activity activity) {
        super(activity);
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.GAMEWITH;
    }

    @Override
    public void init(Map<String, Object> params) {

    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public void login(OnLoginListener listener) {
        Logger.d("hgsdk", "gameWith...login...g");
        // Sent empty, unlike the Discord request, which includes a userType.
        Map<String, Object> params = new HashMap<>();

        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.GAMEWITH_LOGIN.getFullUrl(), params, new ResultCallbackBase<WebLoginResult>(WebLoginResult.class) {
            @Override
            public void onFailure(int code, String s) {
                Logger.d("hgsdk", "gameWith get url onFailure ");
                // A request failure is reported as onLoginFailed with the server's message.
                listener.onLoginFailed(ThirdChannel.GAMEWITH, s);
            }

            @Override
            public void onSuccess(WebLoginResult webLoginResult, boolean externalCacheData) {
                Logger.d("hgsdk", "gameWith...url...success:" + webLoginResult.getLoginUrl());
                // The listener goes to the dialog under "login_listener", and "login_plat" tells
                // the shared dialog which channel it is serving.
                DialogStack.ParamBuilder<String, Object> paramBuilder = DialogStack.createParams().add("login_listener", listener);
                paramBuilder.add("key_overlay", true).add("loginUrl", webLoginResult.getLoginUrl()).add("login_plat", ThirdChannel.GAMEWITH);
                DialogStack.createAndShowDialog(mActivity, ThirdWebLoginDialog.class, paramBuilder, false);
            }
        });
    }
}
