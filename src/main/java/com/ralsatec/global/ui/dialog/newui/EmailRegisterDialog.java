/*
 * Handles the second step of email sign-up: it shows the address passed in through the dialog
 * data, lets the user ask for a verification code, and logs in with the code they type. initData
 * must supply the email and an OnLoginListener before initContent writes the address into the
 * view. onClick sends clicks to either sendVerifyCode or loginWithCode, and the enter button stays
 * disabled while the code field is blank. A successful login swaps in the next login dialog and
 * then hands a LoginResult to the listener; a failed one shows the server message as a toast.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.EditTextWithDel;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class EmailRegisterDialog extends BaseFullscreenDialog {

    private TextView emailText;
    private EditTextWithDel codeInput;
    private FancyButton getCodeButton;
    private FancyButton enterButton;

    /**
     * Address the code is sent to and logged in with; it is an empty string when the data map has
     * no "email" entry.
     */
    private String email;
    /**
     * Receives the login outcome; while it is null, loginWithCode returns at once, so neither the
     * enter button nor the Done key does anything.
     */
    private OnLoginListener loginListener;

    public EmailRegisterDialog(Activity activity) {
        super(activity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        email = getDataParam("email", "");
        loginListener = (OnLoginListener) getDataParam("login_listener");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == getCodeButton) {
            sendVerifyCode();
        } else if (view == enterButton) {
            loginWithCode();
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
        UiTextUtils.showKeyboard(activity, codeInput);
        // The countdown starts on show without a request from this dialog; sendVerifyCode restarts
        // it only after the server confirms a resend.
        startCountdown(getCodeButton, codeInput);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_register_new;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        emailText = (TextView) findViewById(R.id.txt_email);
        codeInput = (EditTextWithDel) findViewById(R.id.editTextCode);
        getCodeButton = (FancyButton) findViewById(R.id.btnGetCode);
        enterButton = (FancyButton) findViewById(R.id.btnEnter);

        enterButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        getCodeButton.initStyle();
        enterButton.initStyle();
        enterButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        // Starts disabled because the code field is empty; the TextWatcher below turns it on at
        // the first non-blank character.
        enterButton.setEnabled(false);
        enterButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, which matches the trimmed code that
                // loginWithCode sends.
                if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
                    enterButton.setEnabled(false);
                    enterButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
                } else {
                    enterButton.setEnabled(true);
                    enterButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key is stricter than the button: it needs at least four characters
                // after trimming. For example, "123" does nothing here, while the enabled button
                // would still submit it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String code = codeInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(code)) {
                        if (code.length() >= 4) {
                            UiTextUtils.hideKeyboard(activity, codeInput);
                            loginWithCode();
                        }

                    }
                }
                // Returning false lets the default Done handling run as well.
                return false;
            }
        });
        emailText.setText(email);
    }

    private void loginWithCode() {
        if (loginListener != null) {
            showProgress();
            LoginUtil.loginByEmailCode(activity, email, codeInput.getText().toString().trim(), new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    // A missing "state" extra reads as -1 and so falls into the error branch.
                    int state = data.getIntExtra("state", -1);
                    // States 0 and 3 are both treated as a successful login.
                    if (state == 0 || state == 3) {
                        Logger.d("hgsdk.EmailRegisterDialog", "email...login...onSuccess...");
                        ThirdChannel channel = ThirdChannel.EMAIL_LOGIN;
                        com.ralsatec.global.third.domain.LoginResult result = new com.ralsatec.global.third.domain.LoginResult(channel);
                        // The SDK's own login result comes from the Global singleton, not from the
                        // callback Intent. If it is null, only a log line is written: no dialog
                        // changes and the listener is not called.
                        com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getOurLoginResult();
                        if (loginResult != null) {
                            result.putExtra("login_result", loginResult);
                            // CommonUtils.loginPageModelOne() chooses the next dialog. It is shown
                            // before onLoginSucceed, so the listener runs with that dialog already
                            // on the stack.
                            DialogStack.showDialogSingleTask(activity,
                                    CommonUtils.loginPageModelOne() ? LoginModelOneDialog.class : EmailLoginNewDialog.class,
                                    DialogStack.createParams(), true);
                            loginListener.onLoginSucceed(channel, result);
                        } else {
                            Logger.d("hgsdk.EmailRegisterDialog", "email...login...onSuccess...loginResult...is...null");
                        }
                    } else {
                        String err = data.getStringExtra("msg");
                        Logger.d("hgsdk.EmailRegisterDialog", "email...login..." + err);
                        CommonUtils.showToast(activity, err, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    private void sendVerifyCode() {
        showProgress();
        // Both callbacks close the progress shown above. On success the countdown restarts on the
        // get-code button; on failure the error text is toasted and the button keeps its current
        // state.
        AccountApi.getInstance().sendEmailVerifyCode(activity, email, 0, new IStatusListener() {
            @Override
            public void onFailed(String err) {
                closeProgress();
                showToast(err);
            }

            @Override
            public void onSuccess() {
                closeProgress();
                startCountdown(getCodeButton, codeInput);
            }
        });
    }
}
