/*
 * Handles the CHECK_REG response for a freshly authorized third-party account, holding the
 * third-party result, activity, channel and extra JSON that
 * LoginNoUiManager.checkThirdRegistration passes in. Status 0 stores the third-party result in
 * Global as unregistered and reports 2; any other status sends THIRD_LOGIN with the same params
 * and hands the response to LoginResultCallback. A failed check reports -2.
 */
package com.ralsatec.global.login;

import android.app.Activity;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.CheckResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.utils.ConfigUtil;

import java.util.HashMap;

class RegistrationCheckCallback implements ResultCallback<CheckResult> {
    final LoginResult val$thirdLoginRet;
    final Activity val$activity;
    final ThirdChannel val$channel;
    final String val$extraJson;

    RegistrationCheckCallback(LoginResult loginResult, Activity activity, ThirdChannel channel, String thirdLoginResultJsonStr) {
        this.val$thirdLoginRet = loginResult;
        this.val$activity = activity;
        this.val$channel = channel;
        this.val$extraJson = thirdLoginResultJsonStr;
    }

    @Override
    public CheckResult getResponseResultObject() {
        return new CheckResult();
    }

    @Override
    public void onSuccess(CheckResult result, boolean isNewUser) {
        // On status 0 no SDK login is stored, only the unregistered third-party result, and the
        // caller hears 2 with the server message.
        if (result.getStatus() == 0) {
            Global.getInstance().setUnRegLoginResult(this.val$thirdLoginRet);
            DataAnalyzeUtils.loginCheckCallBack(this.val$activity, "0", this.val$channel.getTag(), "0", "1", "success");
            LoginNoUiManager.noticeLoginResult(this.val$activity, 2, result.getMsg(), true);
            return;
        }
        DataAnalyzeUtils.chooseLoginType(this.val$activity, "0", this.val$channel.getTag(), "0");
        HashMap<String, Object> params = LoginFlow.buildThirdLoginParams(this.val$channel.getValueInt(), this.val$thirdLoginRet.getAccessToken(), this.val$thirdLoginRet.getOpenId(), this.val$extraJson);
        // Passing this lets LoginResultCallback read the same third-party result, channel,
        // activity and extra JSON.
        TrackDataBuilder.track( this.val$activity, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), params, new LoginResultCallback(this));
    }

    @Override
    public void onFailure(int statusCode, String err) {
        DataAnalyzeUtils.loginCallBack(this.val$activity, "0", this.val$channel.getTag(), "0", "0", err);
        // Only a channel whose value is 8 has its cached token cleared when the check itself
        // fails.
        if (this.val$channel.getValueInt() == 8) {
            ConfigUtil.clearLineToken(this.val$activity, Global.getInstance().getGameId());
        }
        LoginNoUiManager.noticeLoginResult(this.val$activity, -2, err, true);
    }
}
