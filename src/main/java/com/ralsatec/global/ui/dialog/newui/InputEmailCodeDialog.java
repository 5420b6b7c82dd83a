/*
 * Runs a full-screen email verification-code screen shared by several account flows (email login,
 * bind, unbind, change email, set or change password, login verify), with `funcType` choosing the
 * flow. `initData` copies the parameters into fields, `initContent` binds the views and sets the
 * title and the shown address, and `onInitFinished` wires the code listener, sets the step
 * indicator and either starts the resend countdown or shows a stored error. When all digits are
 * entered, the code goes to one of three paths: re-login, checking the old email's code, or
 * checking the new email's code. Each result either opens the next dialog or reports to a
 * listener.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.domain.ChangeEmailBindResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.verify.VerifyTokenResult;
import com.ralsatec.global.widget.HgBottomIndicatorView;
import com.ralsatec.global.widget.SecurityCodeViewNew;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

/**
* email验证码界面
*/
public class InputEmailCodeDialog extends BaseFullscreenDialog {

    /**
     * Current (or old) address. It is shown in the account view, used to request codes and sent
     * for verification, except in the change-email-new flow, where `newEmail` is shown instead.
     */
    protected String email;
    protected String newEmail;
    /**
     * Defaults to 1 when the parameter is absent, and is handed unchanged to
     * `LoginUtil.loginEmailWithType` when the user logs in again with a code.
     */
    protected int emailWithPwd;
    protected String emailPassword;
    protected String emailMessage;
    /**
     * Only the exact string "true" changes the opening state in `onInitFinished`; null, empty or
     * any other value takes the countdown path.
     */
    protected String securityErrorFlag;
    /**
     * Token from an earlier verification step. It is sent only with the request for a code to the
     * new email.
     */
    protected String emailVerifyToken;

    protected TextView accountView;
    protected SecurityCodeViewNew securityCodeView;
    protected FancyButton getCodeButton;
    protected HgBottomIndicatorView codeIndicator;

    /**
     * Flow selector read from "func_type". Every branching method tests it through `StatusCodes`
     * predicates, and where several predicates could match, the first branch wins.
     */
    protected int funcType;
    /**
     * May be null. Each branch that reports through it checks for null first, so with no listener
     * those branches just close the progress or return without a callback.
     */
    private OnLoginListener loginListener;
    /**
     * Only used in the change-email flows. It is passed on to `InputEmailDialog` after the old
     * email is verified, and receives the joined result string after the new email is confirmed.
     */
    private IResultListener changeBindListener;

    protected TextView securityContentView;
    protected TextView normalContentView;
    protected TextView verifyContentView;

    public InputEmailCodeDialog(Activity context) {
        super(context);
    }

    /**
     * Requests a code for the new address. The old email, the token from the previous step and
     * `funcType` go with it. On success the resend button restarts its countdown; on failure the
     * error is shown in a dialog toast.
     */
    private void sendCodeToNewEmail() {
        showProgress();
        AccountApi.getInstance().sendNewEmailCode(activity, email, newEmail, emailVerifyToken, funcType,
            new IStatusListener() {

                @Override
                public void onFailed(String err) {
                    closeProgress();
                    showDialogToast(err);
                }

                @Override
                public void onSuccess() {
                    closeProgress();
                    startCountdownWithFormat(getCodeButton, securityCodeView.getInputView(),
                        getString(R.string.hg_sdk_email_edit_verify_again) + " ("
                            + getString(R.string.hg_sdk_login_code_format) + ")");
                }
            });
    }

    /**
     * Requests a code for `email`. This differs from `sendCodeToNewEmail` only in the API call and
     * in reporting failure with `showToast` instead of `showDialogToast`.
     */
    private void sendCodeToEmail() {
        showProgress();
        String em = email;
        AccountApi.getInstance().sendEmailVerifyCode(activity, em, funcType, new IStatusListener() {

            @Override
            public void onFailed(String err) {
                closeProgress();
                showToast(err);
            }

            @Override
            public void onSuccess() {
                closeProgress();
                // Label combines the "verify again" text with the countdown format string in
                // parentheses, so the button shows the remaining time while disabled.
                startCountdownWithFormat(getCodeButton, securityCodeView.getInputView(),
                    getString(R.string.hg_sdk_email_edit_verify_again) + " ("
                        + getString(R.string.hg_sdk_login_code_format) + ")");
            }
        });
    }

    @Override
    public void initData(Map<String, Object> params) {
        // Fields must be filled here before `initContent` and `onInitFinished` read them, since
        // both branch on `funcType` and display `email`.
        super.initData(params);
        email = this.getDataParam("key_email", "");
        newEmail = this.getDataParam("key_email_new", "");

        funcType = this.getDataParam("func_type");

        loginListener = this.getDataParam("call_back_listener", null);
        // With no "key_emailWithPwd" entry the value is 1.
        emailWithPwd = this.getDataParam("key_emailWithPwd", 1);
        emailPassword = this.getDataParam("key_emailPwd");
        emailMessage = this.getDataParam("key_email_msg");
        securityErrorFlag = this.getDataParam("key_security_error");
        emailVerifyToken = this.getDataParam("email_verify_token");

        changeBindListener = (IResultListener) this.getDataParam("change_bind_listener", null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the get-code button is handled here. The change-email-new flow resends to the new
        // address; every other flow resends to `email`.
        if (v == getCodeButton) {
            if (StatusCodes.isChangeEmailNew(funcType)) {
                sendCodeToNewEmail();
            } else {
                sendCodeToEmail();
            }
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // Runs on the main looper after 200 ms so the keyboard request comes after the dialog has
        // been shown rather than during setup.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiTextUtils.showKeyboard(activity, securityCodeView.getInputView());
            }
        }, 200);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);

        // Fired once all digits are entered. The order of the checks matters: login verify is
        // tested first and records no analytics event. Each later branch records the code-entry
        // event with its own numeric tag before verifying, and any unmatched `funcType` falls
        // through to a plain `verifyEmailCode`.
        securityCodeView.setCodeListener(new SecurityCodeViewNew.CodeListener() {
            @Override
            public void onCodeComplete() {
                if (StatusCodes.isLoginVerify(funcType)) {
                    loginWithEmailCode(securityCodeView.getCode());
                } else if (StatusCodes.isChangeEmailNew(funcType)) {
                    // 验证新邮箱流程，提交code
                    DataAnalyzeUtils.smsCodeEnter(activity, 22, newEmail,
                            securityCodeView.getCode(), true, "");
                    // Change-email-new is the only flow that verifies the old and new addresses
                    // together; the others check only `email`.
                    verifyNewEmailAndCode(securityCodeView.getCode(), email, newEmail);
                } else if (StatusCodes.isEmailBind(funcType)) {
                    DataAnalyzeUtils.smsCodeEnter(activity, 20, email,
                            securityCodeView.getCode(), true, "");
                    verifyEmailCode(securityCodeView.getCode(), email);

                } else if (StatusCodes.isChangePassword(funcType) || StatusCodes.isSetPassword(funcType)) {
                    DataAnalyzeUtils.smsCodeEnter(activity, 23, email,
                            securityCodeView.getCode(), true, "");
                    verifyEmailCode(securityCodeView.getCode(), email);
                } else if (StatusCodes.isEmailLogin(funcType)) {
                    DataAnalyzeUtils.smsCodeEnter(activity, 19, email,
                            securityCodeView.getCode(), true, "");
                    verifyEmailCode(securityCodeView.getCode(), email);
                } else if (StatusCodes.isChangeEmailOld(funcType)) {
                    DataAnalyzeUtils.smsCodeEnter(activity, 21, email,
                            securityCodeView.getCode(), true, "");

                    verifyEmailCode(securityCodeView.getCode(), email);

                } else {
                    String code = securityCodeView.getCode();
                    verifyEmailCode(code, email);
                }
            }

            @Override
            public void onCodeDeleted(boolean empty) {
            }
        });

        // Indicator is zero-based current step over total pages. Email login, bind and callback
        // login show step 1 of 3, password flows 0 of 2, change-email-old 0 of 3 and
        // change-email-new 2 of 3. Unbind and login verify hide it with `INVISIBLE`, which keeps
        // its space in the layout. Other types leave it unchanged.
        if (StatusCodes.isEmailLogin(funcType) || StatusCodes.isEmailBind(funcType)
                || StatusCodes.isCallbackLogin(funcType)) {
            setStepProgress(1, 3);
        } else if (StatusCodes.isEmailUnbind(funcType) || StatusCodes.isLoginVerify(funcType)) {
            codeIndicator.setVisibility(View.INVISIBLE);
        } else if (StatusCodes.isChangePassword(funcType) || StatusCodes.isSetPassword(funcType)) {
            setStepProgress(0, 2);
        } else if (StatusCodes.isChangeEmailNew(funcType)) {
            setStepProgress(2, 3);
        } else if (StatusCodes.isChangeEmailOld(funcType)) {
            setStepProgress(0, 3);
        }
        // A "true" flag means the earlier step reported a problem. The button is enabled at once
        // with the plain "verify again" text and `emailMessage` is shown, so no countdown runs.
        // Otherwise the countdown starts straight away.
        if (!TextUtils.isEmpty(securityErrorFlag) && securityErrorFlag.equals("true")) {
            getCodeButton.setText(getString(R.string.hg_sdk_email_edit_verify_again));
            getCodeButton.setTextColor(activity.getResources()
                .getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            getCodeButton.setEnabled(true);
            showDialogToast(emailMessage);
        } else {
            startCountdownWithFormat(getCodeButton, securityCodeView.getInputView(),
                getString(R.string.hg_sdk_email_edit_verify_again) + " ("
                    + getString(R.string.hg_sdk_login_code_format) + ")");
        }
    }

    @Override
    protected void onToolBarBack() {
        // Back navigation depends on the flow. Email login returns to `EmailLoginNewDialog`, the
        // bind, unbind and change-email flows return to `AccountCenterNewDialog`, and the two
        // listener-based flows cancel through `loginListener`. Callback login clears the whole
        // dialog stack, while login verify only finishes this dialog. When `loginListener` is
        // null, those two flows do nothing at all.
        if (StatusCodes.isEmailLogin(funcType)) {
            DialogStack.showDialogSingleTask(activity, EmailLoginNewDialog.class, createParams(), true);
        } else if (StatusCodes.isEmailBind(funcType) || StatusCodes.isEmailUnbind(funcType)
        || StatusCodes.isChangeEmailOld(funcType) || StatusCodes.isChangeEmailNew(funcType)) {
            DialogStack.showDialogSingleTask(activity, AccountCenterNewDialog.class, createParams(), true);
        } else if (StatusCodes.isCallbackLogin(funcType)) {
            if (loginListener != null) {
                DialogStack.removeAllDialogs(activity, false);
                loginListener.onLoginCancel(null);
            }
        } else if (StatusCodes.isLoginVerify(funcType)) {
            if (loginListener != null) {
                finish();
                loginListener.onLoginCancel(null);
            }
        } else {
            super.onToolBarBack();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_center_sendcode;
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        // Reads `email`, `newEmail` and `funcType`, so it expects `initData` to have run first.
        super.initContent(params);
        accountView = this.findView(R.id.hg_ac_sendcode_account);
        securityCodeView = this.findView(R.id.code_view);
        getCodeButton = this.findView(R.id.btnGetCode);
        getCodeButton.setOnClickListener(this);
        codeIndicator = this.findView(R.id.hg_code_indicator);
        // Set to `email` first and then replaced in the change-email-new flow, so that flow shows
        // the address the code was sent to.
        accountView.setText(email);
        if (StatusCodes.isChangeEmailNew(funcType)) {
            accountView.setText(newEmail);
        }

        securityContentView = this.findView(R.id.hg_email_security_content);
        normalContentView = this.findView(R.id.hg_email_normal_content);
        verifyContentView = this.findView(R.id.hg_email_verify_content);
        TextView textWelcome = this.findView(R.id.txt_welcome);

        // Title is chosen by flow; email login, callback login and login verify keep the layout's
        // default text.
        if (StatusCodes.isEmailUnbind(funcType)) {
            textWelcome.setText(getString(R.string.hg_str_email_unbind));
        } else if (StatusCodes.isEmailBind(funcType)) {
            textWelcome.setText(getString(R.string.hg_str_account_center_email_bind));
        } else if (StatusCodes.isChangeEmailOld(funcType) || StatusCodes.isChangeEmailNew(funcType)) {
            textWelcome.setText(getString(R.string.hg_str_account_center_email_change_title));
        } else if (StatusCodes.isChangePassword(funcType)) {
            textWelcome.setText(getString(R.string.hg_sdk_account_center_change_pwd));
        } else if (StatusCodes.isSetPassword(funcType)) {
            textWelcome.setText(getString(R.string.hg_sdk_account_center_set_pwd));
        }

        // Login verify swaps the normal description for the security one and recolors the verify
        // text.
        if (StatusCodes.isLoginVerify(funcType)) {
            securityContentView.setVisibility(View.VISIBLE);
            normalContentView.setVisibility(View.GONE);
            verifyContentView.setTextColor(resolveColor(R.color.hg_sdk_dialog_text_normal_color));
        }
    }

    /**
    * @param curStep 当前操作界面
    * @param pageCount 总共几个界面
    */
    public void setStepProgress(int curStep, int pageCount) {
        codeIndicator.setIndicator(curStep, pageCount);
    }

    /**
     * Handles the intent returned by the email re-login. A "state" of 0 or 3 counts as success,
     * and a missing extra reads as -1, which is treated as failure and shows the "msg" extra.
     */
    private void handleLoginResult(Intent data) {
        closeProgress();
        int state = data.getIntExtra("state", -1);
        if (state != 0 && state != 3) {
            String msg = data.getStringExtra("msg");
            Logger.d("hgsdk.AccountCenterBindEmailCodeDialog", "email...login...emailLoginAgain..failed...msg:" + msg);

            showDialogToast(msg);
        } else {
            Logger.d("hgsdk.AccountCenterBindEmailCodeDialog", "email...login...emailLoginAgain..onSuccess");
            LoginResult thirdChannelLoginResult = new LoginResult(ThirdChannel.EMAIL_LOGIN);
            // Success continues only if the global holder has a login result. It is wrapped in an
            // email-channel `LoginResult` and passed to `LoginFlow.thirdPartyLogin` with this
            // dialog. If the result is null, the success is only logged.
            com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getOurLoginResult();
            if (loginResult != null) {
                thirdChannelLoginResult.putExtra("login_result", loginResult);
                LoginFlow.thirdPartyLogin(activity, ThirdChannel.EMAIL_LOGIN, thirdChannelLoginResult, this, false);
            } else {
                Logger.d("hgsdk.AccountCenterBindEmailCodeDialog", "email...login...onSuccess...loginResult...is...null");
            }
        }
    }

    /**
    * @param code 邮箱验证码
    * @param email 要验证的邮箱地址
    */
    private void verifyEmailCode(String code, String email) {
        // Posts email and code to the email verify endpoint. A result code of 0 means the code was
        // accepted, and `funcType` then picks the next step. Any other code shows the server
        // message, and a transport failure shows the error text. Progress is closed in every
        // outcome.
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_VERIFY_CODE.getFullUrl(), params,
            new ResultCallbackBase<VerifyTokenResult>(VerifyTokenResult.class) {

                @Override
                public void onSuccess(VerifyTokenResult result, boolean fromCache) {
                    closeProgress();
                    Logger.d("hgsdk.AccountCenterBindEmailCodeDialog",
                        "verifyEmail..onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                    if (result.getCode() == 0) {
                        // Unbind reports success through `loginListener`, with the email as open
                        // id and the verify token as access token, then navigates back. Navigating
                        // back returns this flow to the account center.
                        if (StatusCodes.isEmailUnbind(funcType)) {// 解绑认证成功
                            if (loginListener != null) {
                                LoginResult loginResult = new LoginResult();
                                loginResult.setOpenId(email);
                                loginResult.setAccessToken(result.getVerifyToken());
                                loginListener.onLoginSucceed(ThirdChannel.EMAIL_LOGIN, loginResult);
                                onToolBarBack();
                            }
                        } else if (StatusCodes.isLoginVerify(funcType)) {
                            // Reports success with null channel and result, then goes back. Going
                            // back in this flow finishes the dialog and calls
                            // `onLoginCancel(null)` on the same listener.
                            if (loginListener != null) {
                                loginListener.onLoginSucceed(null, null);
                                onToolBarBack();
                            }

                        } else if (StatusCodes.isEmailLogin(funcType) || StatusCodes.isEmailBind(funcType)
                        || StatusCodes.isCallbackLogin(funcType) || StatusCodes.isChangePassword(funcType)
                        || StatusCodes.isSetPassword(funcType)) {
                            // These flows continue in `EmailSetPwdDialog`, opened as an overlay
                            // with the verify token, so the next screen can prove the email was
                            // checked.
                            DialogStack.showDialogWithData(activity, EmailSetPwdDialog.class, createParams() //
                                .add("key_overlay", Boolean.TRUE) //
                                .add("func_type", funcType) //
                                .add("key_email", email) //
                                .add("email_verify_token", result.getVerifyToken()) //
                                .add("call_back_listener", loginListener));
                        } else if (StatusCodes.isChangeEmailOld(funcType)) {
                            // Once the old email is verified, `InputEmailDialog` collects the new
                            // address. It receives the token and `changeBindListener`, which later
                            // reach this dialog again in the change-email-new flow.
                            DialogStack.showDialogWithData(activity, InputEmailDialog.class, createParams() //
                                .add("key_overlay", Boolean.TRUE) //
                                .add("func_type", funcType) //
                                .add("key_email", email) //
                                .add("change_bind_listener", changeBindListener) //
                                .add("email_verify_token", result.getVerifyToken()));
                        }
                    } else {
                        CommonUtils.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(int statusCode, String err) {
                    closeProgress();
                    Logger.d("hgsdk.AccountCenterBindEmailCodeDialog",
                        "verifyEmail..onFailure...statusCode:" + statusCode + "..err:" + err);
                    CommonUtils.showToast(activity, err, Toast.LENGTH_SHORT);
                }
            });
    }

    // 用邮箱验证码再次登录
    private void loginWithEmailCode(String code) {
        Logger.d("hgsdk.AccountCenterBindEmailCodeDialog", "email...login...emailLoginAgain...code entered");
        // Progress is closed in `handleLoginResult`, which every result intent passes through.
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        // "riskFlag" 1 goes with the code so the login request is sent as a risk-verification
        // attempt.
        params.put("riskFlag", 1);
        LoginUtil.loginEmailWithType(activity, params, emailWithPwd, email, emailPassword, new OnResultListener() {
            @Override
            public void onResult(Intent data) {
                handleLoginResult(data);
            }
        }, true);

    }

    // 确认并验证新邮箱，跟验证码
    private void verifyNewEmailAndCode(String code, String oldEmail, String newEmail) {
        showProgress();
        HashMap<String, Object> params = new HashMap<>();

        // Old and new addresses plus the code are sent together; the access token comes from
        // `getLoginResult`, falling back to an empty string when no login result exists.
        params.put("oldEmail", oldEmail);
        params.put("newEmail", newEmail);
        params.put("code", code);
        com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult != null) {
            String accessToken = loginResult.getAccessToken();
            params.put("accessToken", accessToken);
        } else {
            params.put("accessToken", "");
        }

        // The change-email-new branch in onCodeComplete records the code-entered event before
        // calling here.

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_NEW_VERIFY_CODE.getFullUrl(), params,
            new ResultCallbackBase<ChangeEmailBindResult>(ChangeEmailBindResult.class) {

                @Override
                public void onSuccess(ChangeEmailBindResult result, boolean fromCache) {
                    closeProgress();
                    Logger.d("hgsdk.AccountCenterBindEmailCodeDialog", "verifyNewEmailAndVerifyCode..onSuccess...result.code:"
                        + result.getCode() + "..result.msg:" + result.getMsg());
                    // A non-zero result code shows the server message and stops here, so the
                    // listener is only called on success.
                    if (result.getCode() != 0) {
                        CommonUtils.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                        return;
                    }

                    // Success first shows a dialog toast. Navigation and the callback run only
                    // after that toast reports its result, and they are posted to the main thread.
                    showDialogToast(getString(R.string.hg_str_email_reset_password_success_tip),
                        new OnResultListener() {

                            @Override
                            public void onResult(Intent data) {
                                CommonUtils.runOnMainThread(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Returns to the account center before notifying the
                                        // listener, so the listener runs with the account center
                                        // already on top.
                                        DialogStack.showDialogSingleTask(activity, AccountCenterNewDialog.class,
                                            createParams(), true);

                                        if (changeBindListener != null) {
                                            String nickName = result.getNickName();
                                            Logger.d("nick name =" + nickName);
                                            // Joins old email, new email and nickname with "&&&".
                                            // For example "old", "new" and nickname "nick" give
                                            // "old&&&new&&&nick". A null nickname appears as the
                                            // text "null".
                                            String callbackString = oldEmail + "&&&" + newEmail
                                                + "&&&" + nickName;
                                            Logger.d("callbackString=" + callbackString);
                                            // 回调
                                            changeBindListener.onRet(callbackString);
                                        }
                                    }
                                });
                            }
                        });
                }

                @Override
                public void onFailure(int statusCode, String err) {
                    closeProgress();
                    Logger.d("hgsdk.AccountCenterBindEmailCodeDialog", "verifyNewEmailAndVerifyCode..onFailure...statusCode:"
                        + statusCode + "..err:" + err);
                    CommonUtils.showToast(activity, err, Toast.LENGTH_SHORT);
                }
            });
    }

}
