/*
 * Collects an email address, asks the server whether it is registered, and routes the user to the
 * next dialog. The next button is enabled only while the trimmed text is non-empty. A click sends
 * the email to the registration-check endpoint, and handleEmailCheck picks one of three branches:
 * password login, code login after a verification code is sent, or registration after a code is
 * sent. A progress indicator shown before the request stays up across the chained calls and is
 * closed on each success or failure path. The code-login and register dialogs receive the login
 * listener from the dialog data, or this dialog itself when there is none.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.user.AccountStatus;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.EditTextWithDel;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

public class LoginModelTwoDialog extends BaseEmailLoginDialog {

    private EditTextWithDel emailEditText;
    private FancyButton nextButton;
    /**
     * Listener passed in under "login_listener". When it is null, this dialog is forwarded to the
     * next dialogs in its place.
     */
    private OnLoginListener loginListener;
    private LinearLayout emailInputLayout;

    public LoginModelTwoDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        // Cast without a type check, so a value of another type under this key fails here with a
        // ClassCastException.
        loginListener = (OnLoginListener) getDataParam("login_listener");
    }

    @Override
    public void onClick(View v) {
        // Base click handling runs first. Only the next button gets extra handling here; other
        // views fall through with nothing more done.
        super.onClick(v);
        if (v == nextButton) {
            checkEmailRegistered();
            return;
        }

    }

    @Override
    public void createLoginList() {
        super.createLoginList();
        this.emailInputLayout = (LinearLayout) findViewById(R.id.linear_input_email_bg);
        // Only in the model-one page style is the email box pushed down by a 66 dp top margin;
        // otherwise the layout's own margins stay.
        if (CommonUtils.loginPageModelOne()) {
            // The cast requires the email container's parent to be a LinearLayout, since only then
            // are its layout params LinearLayout.LayoutParams.
            ViewGroup.MarginLayoutParams linearParams = (LinearLayout.LayoutParams) emailInputLayout.getLayoutParams();
            linearParams.setMargins(0, dp2px(66.0F), 0, 0);
            emailInputLayout.setLayoutParams(linearParams);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_login_model_two;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        nextButton = (FancyButton) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        // The button starts disabled with the inactive colour, matching the empty email field.
        // Both the disabled background and the plain background are set, and the text watcher
        // below keeps them in step afterwards.
        nextButton.initStyle();
        nextButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        nextButton.setEnabled(false);
        nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));

        emailEditText = (EditTextWithDel) findViewById(R.id.editTextEmail);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s and trims it. Input of only spaces, such as "   ",
                // leaves the button disabled, while " x" enables it.
                String name = emailEditText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    nextButton.setEnabled(false);
                    nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void checkEmailRegistered() {
        // Progress stays visible until the last callback of the chain. The failure branch below
        // and every branch of handleEmailCheck close it.
        showProgress();

        HashMap<String, Object> data = new HashMap<>();
        // The trimmed email is captured once and reused for the request and every follow-up
        // dialog, so later edits to the field do not change it.
        String email = emailEditText.getText().toString().trim();
        data.put("email", email);
        TrackDataBuilder.track(activity,
                UrlConfig.ApiEndpoint.EMAIL_IS_REGISTER.getFullUrl(),
                data, new ResultCallbackBase<AccountStatus>(AccountStatus.class) {

                    @Override
                    public void onSuccess(AccountStatus result, boolean fromCache) {
                        Logger.d("hgsdk.LoginModelTwoDialog", "email.exist.onSuccess..." + "result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                        // Progress is not closed here; handleEmailCheck closes it once its own
                        // branch finishes.
                        handleEmailCheck(result, email);
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        Logger.d("hgsdk.LoginModelTwoDialog", "email.exist..onFailure..." + "statusCode:" + statusCode + "..err:" + err);
                        closeProgress();
                        // The toast joins the status code and message with a colon; for example,
                        // 500 and "timeout" show "500:timeout".
                        showToast(statusCode + ":" + err);
                    }

                });
    }

    /**
     * Branches on emailExist and hasPwd. True and true goes straight to password login. True and
     * false, and the unregistered case, each send a verification code first and open the next
     * dialog only when sending succeeds. A send failure closes progress and shows the error,
     * leaving this dialog in place.
     */
    private void handleEmailCheck(AccountStatus status, String email) {

        // 已注册，且设置了密码，跳到输入密码界面
        if (status.getEmailExist() && status.getHasPwd()) {
            closeProgress();
            // The password dialog receives the email under "key_email", while the other two
            // dialogs receive it under "email".
            DialogStack.createAndShowDialog(activity, EmailPasswordLoginNewDialog.class,
                    DialogStack.createParams()
                            .add("isEmailPassWordLogin", status.getHasPwd())
                            .add("key_email", email)
                    , false);

            return;
        }

        // 已注册，但未设置密码，发送验证码后跳到邮箱登录界面
        if (status.getEmailExist() && !status.getHasPwd()) {
            AccountApi.getInstance().sendEmailVerifyCode(activity, email, 0, new IStatusListener() {
                @Override
                public void onSuccess() {
                    closeProgress();
                    // status is read again inside the callback; here getHasPwd() is false, so the
                    // code-login dialog is told this is not a password login.
                    DialogStack.createAndShowDialog(activity, EmailLoginNewDialog.class,
                            DialogStack.createParams()
                                    .add("isEmailPassWordLogin", status.getHasPwd())
                                    .add("email", email)
                                    .add("login_listener", loginListener != null ? loginListener : LoginModelTwoDialog.this)
                            , false);

                }

                @Override
                public void onFailed(String err) {
                    closeProgress();
                    showToast(err);
                }

            });
            // Returning keeps the unregistered branch below from also sending a code.
            return;
        }

        // 未注册，跳到填写注册信息界面
        AccountApi.getInstance().sendEmailVerifyCode(activity, email, 0, new IStatusListener() {
            @Override
            public void onSuccess() {
                closeProgress();
                // Opened only after the verification code has been sent successfully.
                DialogStack.createAndShowDialog(activity, EmailRegisterDialog.class,
                        DialogStack.createParams()
                                .add("email", email)
                                .add("login_listener", loginListener != null ? loginListener : LoginModelTwoDialog.this)
                        , false);

            }

            @Override
            public void onFailed(String err) {
                closeProgress();
                showToast(err);
            }

        });

    }

}
