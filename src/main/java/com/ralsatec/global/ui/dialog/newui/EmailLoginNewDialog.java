/*
 * Runs the email verification-code sign-in screen inside the dialog stack: the user types an
 * email, requests a code, enters it, and the pair is sent through LoginUtil. initData reads the
 * prefilled email and the caller's login listener from the dialog parameters, and initContent,
 * which must run afterwards, binds the views, wires one TextWatcher to both inputs and attaches
 * the suffix quick-fill helper. Every text change re-evaluates both buttons and can start the
 * login by itself once a code of four or more characters is typed. Button taps pass through a
 * shared rate limiter, and results go to the caller's listener or to the dialog's own success
 * handler, while the password dialog is reached by replacing this one through DialogStack.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.AutoFillHelper;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.EditTextWithDel;
import com.ralsatec.global.widget.EmailSuffixQuickFillView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

/**
 * 邮箱验证码登录 Dialog
 */
public class EmailLoginNewDialog extends BaseEmailLoginDialog implements TextWatcher {

    private EditTextWithDel emailInput;
    private EditTextWithDel codeInput;
    private FancyButton getCodeButton;
    private FancyButton passwordLoginButton;
    private FancyButton loginButton;
    private LinearLayout inputLayout;
    private LinearLayout animateLayout;
    private String email;
    /**
     * Supplied by the opening caller under login_listener; when null, a successful login goes to
     * this dialog's own onLoginSucceed instead.
     */
    private OnLoginListener loginListener;
    private EmailSuffixQuickFillView suffixFillView;
    /**
     * Owned by this dialog: created in initContent, released on dismiss, with pause and resume
     * forwarded to it.
     */
    private AutoFillHelper autoFillHelper;

    public EmailLoginNewDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_login_new_dialog;
    }

    @Override
    public void initData(Map<String, Object> dataList) {
        super.initData(dataList);
        // Defaults to an empty string, so a dialog opened without key_email starts with a blank
        // email field and skips the prefill in initContent.
        this.email = this.getDataParam("key_email", "");
        this.loginListener = (OnLoginListener) this.getDataParam("login_listener");
    }

    @Override
    protected void initContent(Map<String, Object> dataList) {
        super.initContent(dataList);
        initSuffixFill();
        DataAnalyzeUtils.track(activity, "g_l_email_code_show");

        inputLayout = (LinearLayout) findViewById(R.id.linear_input_email_code);
        animateLayout = (LinearLayout) findViewById(R.id.linear_animate_email_code);
        emailInput = (EditTextWithDel) findViewById(R.id.editTextEmailTwo);
        codeInput = (EditTextWithDel) findViewById(R.id.editTextCode);
        getCodeButton = (FancyButton) findViewById(R.id.btnGetCode);
        passwordLoginButton = (FancyButton) findViewById(R.id.btnPassWordLogin);

        passwordLoginButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        loginButton = (FancyButton) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);
        // The login button starts disabled with the greyed colours; updateLoginButton switches
        // them once both fields have text.
        loginButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        loginButton.setEnabled(false);
        loginButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        loginButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));

        // Listeners are added before the prefill below, so setting the saved email fires
        // afterTextChanged and enables the get-code button for it.
        emailInput.addTextChangedListener(this);
        codeInput.addTextChangedListener(this);
        AutoFillHelper.disableAutoFill(emailInput);

        // Stays disabled until an email is present; with no prefilled email nothing calls
        // updateGetCodeButton until the user types.
        getCodeButton.setEnabled(false);
        updateLoginButton();

        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
            emailInput.setSelection(email.length());
        }

        inputLayout.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.hg_sdk_email_login_register));
        fadeIn(animateLayout);

        // Any helper from an earlier initContent call is released first so only one stays attached
        // to the email field.
        if (autoFillHelper != null) {
            autoFillHelper.release();
        }
        autoFillHelper = AutoFillHelper.attach(this, emailInput, suffixFillView);
    }

    private void initSuffixFill() {
        suffixFillView = new EmailSuffixQuickFillView(activity);
        suffixFillView.setSubmitListener(new EmailSuffixQuickFillView.OnEmailSubmitListener() {
            // Called when the suffix quick-fill submits an email. With the code field empty it
            // requests a code if that button is enabled, otherwise moves focus to the code field;
            // with a code present it presses login if enabled. performClick goes through onClick,
            // so the rate limiter still applies.
            @Override
            public void onEmailSubmit(String emailText) {
                if (codeInput != null && TextUtils.isEmpty(codeInput.getText().toString())) {
                    if (getCodeButton != null && getCodeButton.isEnabled()) {
                        getCodeButton.performClick();
                    } else {
                        codeInput.requestFocus();
                    }
                    return;
                }
                if (loginButton != null && loginButton.isEnabled()) {
                    loginButton.performClick();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Every button below is gated by the same EMAIL_LOGIN limiter; a limited tap is only
        // logged and dropped.
        if (RateLimiter.isLimited(RateLimiter.RateAction.EMAIL_LOGIN)) {
            Logger.d("invalid email_login onclick time");
            return;
        }

        if (view == getCodeButton) {
            sendEmailCode();
        } else if (view == passwordLoginButton) {
            // Hands the untrimmed email and the same login listener to the password dialog, so the
            // user keeps the input and the original caller still receives the result.
            DialogStack.createAndShowDialog(activity, EmailPasswordLoginNewDialog.class, DialogStack.newParams().add("key_email", emailInput.getText().toString()).add("login_listener", loginListener).add("key_overlay", true).add("key_show_back", true).add("key_show_close", false), true);
        } else if (view == loginButton) {
            ConstantUtils.sClickedLoginType = ThirdChannel.EMAIL_LOGIN.getValueInt();
            loginWithEmailCode();
        }
    }

    /**
     * Requests a code for the trimmed email; a blank or whitespace-only email shows the email hint
     * and sends nothing. The progress shown here is closed in both callbacks.
     */
    private void sendEmailCode() {
        final String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            showDialogToast(getString(R.string.hg_str_login_email_edit_hint));
            return;
        }

        DataAnalyzeUtils.sendSmsCodeAction(activity, 24, email);
        showProgress();
        AccountApi.getInstance().sendEmailVerifyCode(activity, email, 5, new IStatusListener() {
            @Override
            public void onSuccess() {
                closeProgress();
                DataAnalyzeUtils.sendSmsCodeResult(activity, 24, email, true, "");
                // The base class countdown takes over getCodeButton; while it runs,
                // updateGetCodeButton leaves the button alone.
                startCountdown(getCodeButton, codeInput);
                // The keyboard for the code field is shown 200 ms after success, posted on the
                // main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiTextUtils.showKeyboard(activity, codeInput);
                    }
                }, 200);
            }

            @Override
            public void onFailed(String msg) {
                DataAnalyzeUtils.sendSmsCodeResult(activity, 24, email, false, "");
                closeProgress();
                showDialogToast(msg);
            }
        });
    }

    /**
     * Shared by the login button, the suffix submit and the auto-submit in afterTextChanged. An
     * empty email is reported to analytics with the typed code and stops here; otherwise the code
     * is sent with type 0 and the reply goes to handleLoginResult.
     */
    private void loginWithEmailCode() {
        String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            showDialogToast(getString(R.string.hg_str_login_email_edit_hint));
            DataAnalyzeUtils.smsCodeEnter(activity, 24, "", codeInput.getText().toString().trim(), false, "email is empty or invalid");
            return;
        }

        DataAnalyzeUtils.smsCodeEnter(activity, 24, email, codeInput.getText().toString().trim(), true, "");
        ConstantUtils.sClickedLoginType = ThirdChannel.EMAIL_LOGIN.getValueInt();
        showProgress();

        LoginUtil.loginEmailWithType(activity, null, 0, email, codeInput.getText().toString().trim(), new OnResultListener() {
            @Override
            public void onResult(Intent intent) {
                handleLoginResult(intent);
            }
        }, true);
    }

    /**
     * Progress is closed first so it clears on every branch. States 0 and 3 count as success; a
     * missing state reads as -1 and falls to the failure path, which shows the msg extra. On
     * success, a null global login result is only logged and no listener is called.
     */
    private void handleLoginResult(Intent data) {
        closeProgress();
        int state = data.getIntExtra("state", -1);
        if (state == 0 || state == 3) {
            Logger.d("hgsdk.EmailLoginNewDialog", "email...login...onSuccess...");
            ThirdChannel thirdChannel = ThirdChannel.EMAIL_LOGIN;
            LoginResult thirdLoginResult = new LoginResult(thirdChannel);
            com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getOurLoginResult();
            if (loginResult != null) {
                // The SDK-level result is carried inside the channel result under login_result for
                // whoever receives it.
                thirdLoginResult.putExtra("login_result", loginResult);
                if (loginListener != null) {
                    loginListener.onLoginSucceed(thirdChannel, thirdLoginResult);
                } else {
                    onLoginSucceed(thirdChannel, thirdLoginResult);
                }
            } else {
                Logger.d("hgsdk.EmailLoginNewDialog", "email...login...onSuccess...loginResult...is...null");
            }
            return;
        }

        String msg = data.getStringExtra("msg");
        Logger.d("hgsdk.EmailLoginNewDialog", "email...login..." + msg);
        showDialogToast(msg);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs for edits in either field, including the programmatic prefill in initContent.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateLoginButton();
        updateGetCodeButton();

        if (codeInput.isFocused()) {
            String emailText = emailInput.getText().toString().trim();
            String codeText = codeInput.getText().toString().trim();
            if (!TextUtils.isEmpty(emailText) && !TextUtils.isEmpty(codeText) && codeText.length() >= 4) {
                UiTextUtils.hideKeyboard(activity, codeInput);
                loginWithEmailCode();
            }
        }
    }

    /**
     * Enabled only when both trimmed values are non-empty; an email of only spaces counts as empty
     * and greys the button.
     */
    private void updateLoginButton() {
        String email = emailInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(code)) {
            loginButton.setEnabled(true);
            loginButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            loginButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_txt_color_v2)));
        } else {
            loginButton.setEnabled(false);
            loginButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            loginButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
        }
    }

    private void updateGetCodeButton() {
        String email = emailInput.getText().toString().trim();
        // Skipped while the countdown runs, so typing cannot re-enable the button before the timer
        // ends.
        if (!isTimerRunning()) {
            if (TextUtils.isEmpty(email)) {
                getCodeButton.setEnabled(false);
                getCodeButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_get_code_default_color_v2)));
            } else {
                getCodeButton.setEnabled(true);
                getCodeButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            }
        }
    }

    /**
     * Starts the view fully transparent and fades it to opaque over 500 ms; clearing the listener
     * drops any one left on the view's animator.
     */
    private void fadeIn(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(500).setListener(null).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoFillHelper != null) {
            autoFillHelper.onResume();
        }
    }

    /**
     * The helper is paused before the base pause, the reverse of the order in onResume.
     */
    @Override
    public void onPause() {
        if (autoFillHelper != null) {
            autoFillHelper.onPause();
        }
        super.onPause();
    }

    /**
     * Releases the helper before the base dismiss runs.
     */
    @Override
    public void dismiss() {
        if (autoFillHelper != null) {
            autoFillHelper.release();
        }
        super.dismiss();
    }
}
