/*
 * Handles the THIRD_LOGIN response that RegistrationCheckCallback sends for an already registered
 * third-party account, reading the activity, channel, third-party result and extra JSON from the
 * RegistrationCheckCallback it was built with. Success stores the result in Global and reports 0,
 * or 3 for a cancelled account; failure reports -2.
 */
package com.ralsatec.global.login;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.utils.ConfigUtil;

class LoginResultCallback implements ResultCallback<LoginResult> {
    final RegistrationCheckCallback this$0;

    LoginResultCallback(RegistrationCheckCallback registrationCheckCallback) {
        this.this$0 = registrationCheckCallback;
    }

    @Override
    public LoginResult getResponseResultObject() {
        return LoginFlow.convertToLoginResult(this$0.val$thirdLoginRet, this$0.val$channel.getValueInt(), this$0.val$extraJson);
    }

    @Override
    public void onSuccess(LoginResult result, boolean isNewUser) {
        // Stored before reporting so noticeLoginResult can read the protocol settings from it, and
        // a status-3 login is stored too.
        Global.getInstance().setLoginResult(result);
        if (result.isAccountCancellation()){
            LoginNoUiManager.noticeLoginResult(this$0.val$activity, 3, result.getMsg(), true);
            return;
        }
        DataAnalyzeUtils.loginCheckCallBack(this$0.val$activity, "0", this$0.val$channel.getTag(), "0", "1", "success");
        LoginNoUiManager.noticeLoginResult(this$0.val$activity, 0, result.getMsg(), true);
    }

    @Override
    public void onFailure(int statusCode, String err) {
        DataAnalyzeUtils.loginCheckCallBack(this$0.val$activity, "0", this$0.val$channel.getTag(), "0", "0", err);
        // Only a channel whose value is 8 has its cached token cleared for the current game id
        // before -2 is reported.
        if (this$0.val$channel.getValueInt() == 8) {
            ConfigUtil.clearLineToken(this$0.val$activity, Global.getInstance().getGameId());
        }
        LoginNoUiManager.noticeLoginResult(this$0.val$activity, -2, err, true);
    }
}
