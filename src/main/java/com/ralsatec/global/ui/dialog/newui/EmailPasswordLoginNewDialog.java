/*
 * Runs the email-and-password sign-in screen inside the dialog stack. initData takes the prefilled
 * email and the caller's login listener from the dialog parameters, and initContent, run
 * afterwards, binds the views, attaches one TextWatcher to both fields and sets up the suffix
 * quick-fill helper. Text changes only toggle the login button; login starts from a tap, from the
 * suffix submit, or from the forgot-password flow, which returns an email and password to log in
 * with. Every path ends in loginWithPassword and handleLoginResult, which passes success to the
 * caller's listener or the dialog's own handler, and the code dialog is reached by replacing this
 * one through DialogStack.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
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
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.EditTextWithDel;
import com.ralsatec.global.widget.EditTextWithEye;
import com.ralsatec.global.widget.EmailSuffixQuickFillView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

/**
 * 邮箱密码登录 Dialog（新版UI）
 */
public class EmailPasswordLoginNewDialog extends BaseEmailLoginDialog implements TextWatcher {

    private EditTextWithDel emailInput;
    private EditTextWithEye passwordInput;
    private FancyButton codeLoginButton;
    private FancyButton forgotPasswordButton;
    private FancyButton loginButton;
    private LinearLayout inputLayout;
    private LinearLayout animateLayout;
    private String email;
    /**
     * From the caller under login_listener and passed on when switching to the code dialog; null
     * means successes go to this dialog's own onLoginSucceed.
     */
    private OnLoginListener loginListener;
    private EmailSuffixQuickFillView suffixFillView;
    /**
     * Created in initContent, released on dismiss, and told about pause and resume.
     */
    private AutoFillHelper autoFillHelper;

    public EmailPasswordLoginNewDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_login_new_dialog_password;
    }

    @Override
    public void initData(Map<String, Object> dataList) {
        super.initData(dataList);
        // An absent key_email yields an empty string, so the prefill steps below are skipped.
        this.email = this.getDataParam("key_email", "");
        this.loginListener = (OnLoginListener) this.getDataParam("login_listener");
    }

    @Override
    protected void initContent(Map<String, Object> dataList) {
        super.initContent(dataList);
        initSuffixFill();
        DataAnalyzeUtils.track(activity, "g_l_email_password_show");

        inputLayout = (LinearLayout) findViewById(R.id.linear_input_email_password);
        animateLayout = (LinearLayout) findViewById(R.id.linear_animate_email_password);
        emailInput = (EditTextWithDel) findViewById(R.id.editTextEmail);
        passwordInput = (EditTextWithEye) findViewById(R.id.editTextPassword);

        // 密码输入框使用默认字体
        passwordInput.setTypeface(Typeface.DEFAULT);

        codeLoginButton = (FancyButton) findViewById(R.id.btnCodeLogin);
        forgotPasswordButton = (FancyButton) findViewById(R.id.btnForgotPassword);

        codeLoginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        loginButton = (FancyButton) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);
        // Starts disabled and greyed; updateLoginButton enables it once both fields hold non-blank
        // text.
        loginButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        loginButton.setEnabled(false);
        loginButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        loginButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));

        // Watchers go on before the prefill so setting the email runs updateLoginButton; with only
        // an email filled in, the button stays disabled.
        emailInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        AutoFillHelper.disableAutoFill(emailInput);

        updateLoginButton();

        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
            emailInput.setSelection(email.length());
        }

        inputLayout.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.hg_str_login));
        fadeIn(animateLayout);

        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
            emailInput.setSelection(email.length());
        }

        // Releases a helper left by an earlier initContent call so only one is attached to the
        // email field.
        if (autoFillHelper != null) {
            autoFillHelper.release();
        }
        autoFillHelper = AutoFillHelper.attach(this, emailInput, suffixFillView);
    }

    private void initSuffixFill() {
        suffixFillView = new EmailSuffixQuickFillView(activity);
        suffixFillView.setSubmitListener(new EmailSuffixQuickFillView.OnEmailSubmitListener() {
            // Triggered by the suffix quick-fill. An empty password field only receives focus;
            // otherwise login is pressed if enabled, passing through onClick and its rate limiter.
            // The emptiness check here is untrimmed, so a spaces-only password skips the focus
            // step and the still-disabled button is not pressed.
            @Override
            public void onEmailSubmit(String emailText) {
                if (passwordInput != null && TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.requestFocus();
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
        // All three buttons share the EMAIL_LOGIN limiter; a limited tap is logged and ignored.
        if (RateLimiter.isLimited(RateLimiter.RateAction.EMAIL_LOGIN)) {
            Logger.d("invalid email_login onclick time");
            return;
        }

        if (view == forgotPasswordButton) {
            showForgotPasswordDialog();
        } else if (view == loginButton) {
            ConstantUtils.sClickedLoginType = ThirdChannel.EMAIL_LOGIN.getValueInt();
            loginWithPassword(emailInput.getText().toString().trim(), passwordInput.getText().toString().trim());
        } else if (view == codeLoginButton) {
            // Passes the untrimmed email and the same listener, so the code dialog keeps the input
            // and reports to the same caller.
            DialogStack.createAndShowDialog(activity, EmailLoginNewDialog.class, DialogStack.newParams().add("key_email", emailInput.getText().toString()).add("login_listener", loginListener).add("key_overlay", true).add("key_show_back", true).add("key_show_close", false), true);
        }
    }

    /**
     * 跳转到忘记密码对话框
     */
    private void showForgotPasswordDialog() {
        // Only success matters here: cancel and failure from the forgot-password dialog are
        // ignored, and a non-null result is logged in with its email and password on the UI
        // thread.
        OnLoginListener onLoginListener = new OnLoginListener() {
            @Override
            public void onLoginCancel(ThirdChannel thirdChannel) {
            }

            @Override
            public void onLoginFailed(ThirdChannel thirdChannel, String errorDes) {
            }

            @Override
            public void onLoginSucceed(ThirdChannel thirdChannel, final LoginResult result) {
                if (result != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginWithPassword(result.getEmail(), result.getPassword());
                        }
                    });
                }
            }
        };
        // Opens the email dialog with key_overlay set, func_type 1, the current trimmed email and
        // the callback above.
        DialogStack.showDialogWithData(activity, InputEmailDialog.class, createParams().add("key_overlay", true).add("func_type", 1).add("key_email", emailInput.getText().toString().trim()).add("call_back_listener", onLoginListener));
    }

    /**
     * 密码登录
     */
    private void loginWithPassword(String email, String password) {
        // Either value empty shows the email hint toast, even when only the password is missing,
        // and no request is made.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showDialogToast(getString(R.string.hg_str_login_email_edit_hint));
            return;
        }

        // 设置点击的登录方式
        ConstantUtils.sClickedLoginType = ThirdChannel.EMAIL_LOGIN.getValueInt();

        showProgress();
        // Type 1 is passed here with the password; the result goes to handleLoginResult, which
        // closes the progress shown above.
        LoginUtil.loginEmailWithType(activity, null, 1, email, password, new OnResultListener() {
            @Override
            public void onResult(Intent data) {
                handleLoginResult(data);
            }
        }, true);
    }

    /**
     * Closing progress first covers every branch. States 0 and 3 are success; a missing state
     * reads as -1 and the msg extra is shown. Success with a null global login result is only
     * logged, so neither listener hears of it.
     */
    private void handleLoginResult(Intent data) {
        closeProgress();
        int state = data.getIntExtra("state", -1);
        if (state == 0 || state == 3) {
            Logger.d("hgsdk.EmailPasswordLoginNewDialog", "email...login...onSuccess...");
            ThirdChannel thirdChannel = ThirdChannel.EMAIL_LOGIN;
            LoginResult thirdLoginResult = new LoginResult(thirdChannel);
            com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getOurLoginResult();
            if (loginResult != null) {
                // The SDK login result is carried inside the channel result under login_result.
                thirdLoginResult.putExtra("login_result", loginResult);
                if (loginListener != null) {
                    loginListener.onLoginSucceed(thirdChannel, thirdLoginResult);
                } else {
                    onLoginSucceed(thirdChannel, thirdLoginResult);
                }
            } else {
                Logger.d("hgsdk.EmailPasswordLoginNewDialog", "email...login...onSuccess...loginResult...is...null");
            }
            return;
        }

        String msg = data.getStringExtra("msg");
        Logger.d("hgsdk.EmailPasswordLoginNewDialog", "email...login..." + msg);
        showDialogToast(msg);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Edits in either field only refresh the login button; unlike the code dialog, nothing submits
     * on its own.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateLoginButton();
    }

    private void updateLoginButton() {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            loginButton.setEnabled(true);
            loginButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            loginButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_txt_color_v2)));
        } else {
            loginButton.setEnabled(false);
            loginButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            loginButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
        }
    }

    /**
     * Sets the view transparent, then fades it to opaque over 500 ms; clearing the listener drops
     * any one left on the view's animator.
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
