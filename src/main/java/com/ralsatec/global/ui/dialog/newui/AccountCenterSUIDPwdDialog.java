/*
 * Runs a full-screen dialog that sets or changes the account password. Each text change trims the
 * input, updates two rule indicators and enables confirm only when both rules pass. Confirm sends
 * the password through LoginUtil.setPassword. On success the input is disabled and a toast is
 * shown; once the toast finishes, the global status listener, the saved bind result, the caller's
 * listener and the back action run in that order. showAfter picks the heading and button text from
 * the global login result's pwdStatus.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.EditTextWithEye;
import com.ralsatec.global.widget.PwdRegView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class AccountCenterSUIDPwdDialog extends BaseFullscreenDialog {
    /**
     * Read from "call_back_listener". It is called with null after the password is saved, and may
     * be absent.
     */
    private OnResultListener resultListener;
    /**
     * Holds the trimmed latest input and stays null until the first text change. Confirm starts
     * disabled, so it cannot submit that null.
     */
    private String password;

    private EditTextWithEye passwordInput;
    private FancyButton confirmButton;
    private PwdRegView pwdRuleOne;
    private PwdRegView pwdRuleTwo;
    private TextView welcomeText;
    private TextView suidText;

    public AccountCenterSUIDPwdDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_center_suid_pwd;
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        resultListener = this.getDataParam("call_back_listener", null);
    }

    @Override
    protected void onInitFinished(Map<String, Object> map) {
        super.onInitFinished(map);
    }

    @Override
    protected void initContent(Map<String, Object> dialogData) {
        super.initContent(dialogData);

        welcomeText = (TextView)findView(R.id.txt_welcome);
        suidText = (TextView)findView(R.id.txt_suid);

        passwordInput = (EditTextWithEye) findView(R.id.editTextPassword);
        pwdRuleOne = (PwdRegView) findView(R.id.hg_ac_prv1);
        pwdRuleTwo = (PwdRegView) findView(R.id.hg_ac_prv2);
        confirmButton = (FancyButton) findView(R.id.btnComplete);
        // Listeners are attached before the initial style is applied, and the button starts
        // disabled whatever the input holds.
        bindListeners();
        initButtonState();
        pwdRuleOne.setTip(getString(R.string.hg_sdk_email_pwd_reg_one));
        pwdRuleTwo.setTip(getString(R.string.hg_sdk_email_pwd_reg_two));
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // The login result is read without a null check, so this dialog must only be shown while a
        // global login result exists.
        com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getLoginResult();
        //已设置过密码时显示修改密码
        boolean hasPwd = loginResult.getPwdStatus() == 1;
        welcomeText.setText(getString(hasPwd ? R.string.hg_sdk_account_center_change_pwd : R.string.hg_sdk_account_center_set_pwd));
        confirmButton.setText(getString(hasPwd ? R.string.hg_sdk_suid_set_pwd_confirm_change : R.string.hg_sdk_email_verify_finish));
        // The SUID shown is read from config for the current game id.
        suidText.setText(ConfigUtil.getLoginSuid(activity,Global.getInstance().getGameId()));
    }

    /**
     * 初始化button的UI状态
     */
    private void initButtonState() {
        // The greyed colours are applied both as the disabled background and as the current
        // background and text, so the button looks inactive right away.
        confirmButton.initStyle();
        confirmButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        confirmButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
    }

    private void bindListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword(password);
            }
        });
        passwordInput.setListener(new EditTextWithEye.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String s) {
                // Trimming means leading and trailing spaces never count toward the rules or the
                // submitted password.
                password = s.trim();
                checkPasswordRules(password);
                // Confirm is enabled only while both indicators report valid, and is disabled
                // again as soon as either fails.
                updateButtonState(pwdRuleOne.isValid() && pwdRuleTwo.isValid());
            }
        });
    }

    private void updateButtonState(boolean enabled) {
        confirmButton.setEnabled(enabled);
        if (enabled) {
            confirmButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            confirmButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_txt_color_v2)));
        } else {
            confirmButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            confirmButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
        }
    }

    private void checkPasswordRules(String password) {
        // Empty input puts both indicators in the neutral state instead of showing errors.
        if (TextUtils.isEmpty(password)) {
            pwdRuleOne.setNeutralState();
            pwdRuleTwo.setNeutralState();
            return;
        }
        // Rule two follows mixed character types and rule one follows password strength. Each is
        // set to ok or error on its own.
        if (UiTextUtils.hasMixedCharTypes(password)) {
            pwdRuleTwo.setOkState();
        } else {
            pwdRuleTwo.setErrorState();
        }
        if(UiTextUtils.isStrongPassword(password)){
            pwdRuleOne.setOkState();
        }else{
            pwdRuleOne.setErrorState();
        }
    }

    private void submitPassword(String password) {
        // Only strength is checked again here, not the mixed-type rule. A failure shows the
        // localized "enter password" error and sends nothing.
        if (!UiTextUtils.isStrongPassword(password)) {
            showDialogToast(ErrorCode2.LOGIN_ENTER_PASSWORD.getLocalizedMessage(activity));
            return;
        }

        showProgress();

        LoginUtil.setPassword(activity, password, new OnResultListener() {
            @Override
            public void onResult(Intent data) {
                closeProgress();
                // State 0 is success. A missing state reads as -2, which, like any other non-zero
                // value, shows the returned msg.
                int result = data.getIntExtra("state", -2);
                if (result == 0) {
                    Logger.d("hgsdk", "account bind success");
                    passwordInput.setEnabled(false);
                    // The follow-up steps run only in the toast's own callback, so the dialog
                    // stays open until the toast completes.
                    showDialogToast(getString(R.string.hg_str_suid_set_psd_success), new OnResultListener() {
                        @Override
                        public void onResult(Intent data) {
                            // The global status listener runs first. The bind result is saved with
                            // fixed arguments before the caller's listener is called and the
                            // dialog goes back.
                            if (Global.getInstance().getStatusListener() != null) {
                                Global.getInstance().getStatusListener().onSuccess();
                            }

                            Global.getInstance().saveBindResult(0, null, 22);
                            if (resultListener != null) {
                                resultListener.onResult(null);
                            }
                            AccountCenterSUIDPwdDialog.this.onToolBarBack();
                        }
                    });
                } else {
                    String error = data.getStringExtra("msg");
                    Logger.d("hgsdk", "setAccountPassword:" + error);
                    showDialogToast(error);
                }
            }
        });
    }

}
