/*
 * Handles the password step of the email flows: it collects a new password twice, checks it live
 * against three rules, and then either hands it to the login listener or submits it to the
 * reset-password endpoint. funcType, read in initData, picks the branch everywhere: the title and
 * step indicator, where the back button goes, whether submit calls the server, and which dialog
 * follows success. The two input listeners share the password and confirmPassword fields and
 * recompute the rule views before deciding whether submit is enabled. Bind flows finish locally,
 * without a request. Reset, set and change flows send email, password and verify token, and
 * navigate only from the success toast's callback.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.HgBottomIndicatorView;
import com.ralsatec.global.widget.InputPwdView;
import com.ralsatec.global.widget.PwdRegView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

public class EmailSetPwdDialog extends BaseFullscreenDialog {

    private TextView titleText;
    private InputPwdView pwdInput;
    private InputPwdView confirmPwdInput;
    private PwdRegView ruleViewOne;
    private PwdRegView ruleViewTwo;
    private PwdRegView ruleViewThree;
    private FancyButton submitButton;
    private HgBottomIndicatorView pwdIndicator;

    private String email;
    /**
     * Token from the earlier verification step; it is sent as verifyToken to the server, or set as
     * the access token of the bind LoginResult.
     */
    private String verifyToken;
    /**
     * Flow selector tested through StatusCodes. A value that matches none of the checks in a
     * method takes no action there, for example no title or indicator, or no follow-up dialog
     * after success.
     */
    private int funcType;
    /**
     * Latest text of each input, written by the listeners. Each is null until its field first
     * changes, which TextUtils.isEmpty treats as empty.
     */
    private String password;
    private String confirmPassword;
    /**
     * Optional, read with a null default; while it is null, bind submit and login-bind back do
     * nothing.
     */
    private OnLoginListener loginListener;

    public EmailSetPwdDialog(Activity activity) {
        super(activity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        email = (String) getDataParam("key_email");
        // func_type must be present: the cast result is unboxed into an int, so a missing entry
        // throws.
        funcType = (Integer) getDataParam("func_type");
        verifyToken = (String) getDataParam("email_verify_token");
        loginListener = getDataParam("call_back_listener", null);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // These helpers use submitButton, the inputs and the rule views, so the views found in
        // initContent must already be assigned.
        bindSubmitClick();
        initSubmitButton();
        bindInputListeners();

        ruleViewOne.setTip(getString(R.string.hg_sdk_email_pwd_reg_one));
        ruleViewTwo.setTip(getString(R.string.hg_sdk_email_pwd_reg_two));
        ruleViewThree.setTip(getString(R.string.hg_sdk_email_pwd_reg_three));
        // Login reset and bind flows show step 2 of 3; account-center change and set flows show
        // step 1 of 2.
        if ((StatusCodes.isLoginResetPwd(funcType))) {
            setIndicator(2, 3);
            setTitle2(getString(R.string.hg_sdk_account_center_change_pwd));
        } else if (StatusCodes.isLoginBind(funcType) || StatusCodes.isAccountCenterBind(funcType)) {
            setIndicator(2, 3);
            setTitle2(getString(R.string.hg_sdk_account_center_set_pwd));
        } else if (StatusCodes.isAccountCenterChangePwd(funcType)) {
            setIndicator(1, 2);
            setTitle2(getString(R.string.hg_sdk_account_center_change_pwd));
        } else if (StatusCodes.isAccountCenterSetPwd(funcType)) {
            setIndicator(1, 2);
            setTitle2(getString(R.string.hg_sdk_account_center_set_pwd));
        }
    }

    @Override
    protected void onToolBarBack() {
        // Back returns to the dialog the flow started from. For a login bind it instead clears
        // every dialog and reports a cancelled login, and does so only when a listener exists.
        if (StatusCodes.isLoginResetPwd(funcType)) {
            DialogStack.showDialogSingleTask(activity, EmailLoginNewDialog.class, createParams(), true);
        } else if (StatusCodes.isAccountCenterBind(funcType)
                || StatusCodes.isAccountCenterFlow(funcType)
                || StatusCodes.isAccountCenterChangePwd(funcType)
                || StatusCodes.isAccountCenterSetPwd(funcType)
        ) {
            DialogStack.showDialogSingleTask(activity, AccountCenterNewDialog.class, createParams(), true);
        } else if (StatusCodes.isLoginBind(funcType)) {
            if (loginListener != null) {
                DialogStack.removeAllDialogs(activity, false);
                loginListener.onLoginCancel(null);
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_center_input_pwd;
    }

    /**
     * Sets the bottom step indicator; for example, (2, 3) marks the second of three steps.
     */
    public void setIndicator(int current, int total) {
        pwdIndicator.setIndicator(current, total);
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        titleText = (TextView) findView(R.id.txt_hg_ac_pwd_title);
        pwdInput = (InputPwdView) findView(R.id.hg_ac_ipv1);
        confirmPwdInput = (InputPwdView) findView(R.id.hg_ac_ipv2);
        ruleViewOne = (PwdRegView) findView(R.id.hg_ac_prv1);
        ruleViewTwo = (PwdRegView) findView(R.id.hg_ac_prv2);
        ruleViewThree = (PwdRegView) findView(R.id.hg_ac_prv3);
        submitButton = (FancyButton) findView(R.id.btnComplete);
        pwdIndicator = (HgBottomIndicatorView) findView(R.id.hg_pwd_indicator);
    }

    private void bindSubmitClick() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    public void setTitle2(String title) {
        titleText.setText(title);
    }

    private void bindInputListeners() {
        pwdInput.setHint(getString(R.string.hg_str_input_password_hint));
        confirmPwdInput.setHint(getString(R.string.hg_sdk_email_pwd_input_again_hint));

        pwdInput.setListener(new InputPwdView.TextChangeListener() {
            @Override
            public void onPasswordChanged(String pwd) {
                password = pwd;
                updateConfirmRule();
                updateRuleViews();
                // The rule views are refreshed first so that isValid reflects this keystroke. The
                // button needs all three rules to pass, including the match with the confirmation.
                updateSubmitState(ruleViewOne.isValid()
                        && ruleViewTwo.isValid()
                        && ruleViewThree.isValid());
            }
        });

        confirmPwdInput.setListener(new InputPwdView.TextChangeListener() {
            @Override
            public void onPasswordChanged(String pwd) {
                confirmPassword = pwd;
                // Only the match rule depends on the confirmation, so rules one and two are not
                // recomputed here.
                updateConfirmRule();
                updateSubmitState(ruleViewOne.isValid()
                        && ruleViewTwo.isValid()
                        && ruleViewThree.isValid());
            }
        });
    }

    private void updateRuleViews() {
        // An empty password resets both content rules to neutral instead of marking them as
        // failed.
        if (TextUtils.isEmpty(password)) {
            ruleViewOne.setNeutralState();
            ruleViewTwo.setNeutralState();
        } else {
            // Rule two checks for mixed character types and rule one uses
            // UiTextUtils.isStrongPassword. Both are evaluated independently on every change.
            if (UiTextUtils.hasMixedCharTypes(password)) {
                ruleViewTwo.setOkState();
            } else {
                ruleViewTwo.setErrorState();
            }
            if (UiTextUtils.isStrongPassword(password)) {
                ruleViewOne.setOkState();
            } else {
                ruleViewOne.setErrorState();
            }
        }
    }

    private void updateConfirmRule() {
        // The match rule stays neutral until both fields have text. For example, "abc" against
        // "abd" is an error, while "abc" against "abc" passes.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            ruleViewThree.setNeutralState();
        } else if (TextUtils.equals(password, confirmPassword)) {
            ruleViewThree.setOkState();
        } else {
            ruleViewThree.setErrorState();
        }
    }

    /**
     * Gives the same disabled look as updateSubmitState(false), so the button starts off until the
     * rules pass.
     */
    private void initSubmitButton() {
        submitButton.initStyle();
        submitButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        submitButton.setEnabled(false);
        submitButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        submitButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
    }

    /**
     * Background and text colour change together with the enabled flag, so the look follows the
     * state.
     */
    private void updateSubmitState(boolean enabled) {
        Logger.d("hgsdk", "updateButtonState isEnable:" + enabled);
        submitButton.setEnabled(enabled);
        if (enabled) {
            submitButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            submitButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_txt_color_v2)));
        } else {
            submitButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            submitButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
        }
    }

    private void submitPassword() {
        // Bind flows make no request here: the token, email and password go to the listener in a
        // LoginResult, and then the account center is shown.
        if (StatusCodes.isAccountCenterBind(funcType) || StatusCodes.isLoginBind(funcType)) {
            if (loginListener != null) {
                ThirdChannel channel = ThirdChannel.EMAIL_LOGIN;
                com.ralsatec.global.third.domain.LoginResult result = new com.ralsatec.global.third.domain.LoginResult(channel);
                result.setAccessToken(verifyToken);
                result.putExtra("email", email);
                result.putExtra("password", password);
                loginListener.onLoginSucceed(channel, result);
                DialogStack.showDialogSingleTask(activity, AccountCenterNewDialog.class, DialogStack.createParams(), true);
            }
        } else {
            showProgress();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("email", email);
            param.put("password", password);
            param.put("verifyToken", verifyToken);
            // pwdAddOrUpdate is 0 for login reset and account-center change, and 1 for every other
            // non-bind flow, such as account-center set.
            param.put("pwdAddOrUpdate", StatusCodes.isLoginResetPwd(funcType) || StatusCodes.isAccountCenterChangePwd(funcType) ? 0 : 1);
            // accessToken is added only when a session exists, so a reset started from the login
            // screen is sent without it.
            LoginResult loginResult = Global.getInstance().getLoginResult();
            if (loginResult != null) {
                param.put("accessToken", loginResult.getAccessToken());
            }

            // Both callbacks close the progress shown above. On failure, a tracking event records
            // the message and status code before the error is shown.
            TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_RESET_PWD.getFullUrl(), param, new ResultCallbackBase<Result>(Result.class) {
                @Override
                public void onFailure(int statusCode, String err) {
                    closeProgress();
                    EventTracker.track(activity, "g_email_bind_code_failed", new Object[]{"msg", err, "code", statusCode});
                    Logger.d("hgsdk.EmailSetPwdDialog", "bindEmail...onFailure...statusCode:" + statusCode + "..err:" + err);
                    showDialogToast(err);
                }

                @Override
                public void onSuccess(Result result, boolean paramsChanged) {
                    Logger.d("hgsdk.EmailSetPwdDialog", "bindEmail...onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                    closeProgress();
                    // The follow-up work runs in the toast's result callback, so navigation waits
                    // for that callback.
                    showDialogToast(getString(R.string.hg_str_email_reset_password_success_tip), new OnResultListener() {
                        @Override
                        public void onResult(Intent intent) {
                            // The new password is saved to history on every successful server
                            // response, before the flow-specific branch.
                            LoginUtil.saveHistoryPassword(activity, password);
                            if (StatusCodes.isLoginResetPwd(funcType)) {
                                if (loginListener != null) {
                                    // The reset branch passes the email and new password to the
                                    // listener, then returns to the email login dialog whether or
                                    // not a listener exists.
                                    com.ralsatec.global.third.domain.LoginResult loginResult = new com.ralsatec.global.third.domain.LoginResult();
                                    loginResult.setEmail(email);
                                    loginResult.setPassword(password);
                                    loginListener.onLoginSucceed(ThirdChannel.EMAIL_LOGIN, loginResult);
                                }
                                DialogStack.showDialogSingleTask(activity, EmailLoginNewDialog.class, DialogStack.createParams(), true);
                            } else if (StatusCodes.isAccountCenterSetPwd(funcType) || StatusCodes.isAccountCenterChangePwd(funcType)) {
                                if (loginListener != null) {
                                    // Account-center set and change report success with a null
                                    // result and then reopen the account center.
                                    loginListener.onLoginSucceed(ThirdChannel.EMAIL_LOGIN, null);
                                }
                                DialogStack.showDialogSingleTask(activity, AccountCenterNewDialog.class, DialogStack.createParams(), true);
                            }
                        }
                    });
                }
            });
        }
    }
}
