/*
 * Shows a full-screen dialog that collects an email address, asks AccountApi to send a
 * verification code to it, and on success opens InputEmailCodeDialog to enter that code. funcType,
 * read from the data map in initData, decides the title, which analytics codes are reported, which
 * request the Next button sends and what toolbar back does. initContent reads fields that initData
 * fills, so initData must have run first. Next stays disabled until the trimmed input is
 * non-empty. When isCode10 holds, the change path sends the stored old address, the typed new one
 * and the verify token; otherwise sendEmailVerifyCode is used and the login listener is passed on.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.HgBottomIndicatorView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class InputEmailDialog extends BaseFullscreenDialog {

    protected HgBottomIndicatorView indicatorView;
    private EditText emailInput;
    private FancyButton nextButton;
    /**
     * Defaults to -1 when the data map has no func_type entry.
     */
    private int funcType;
    private OnLoginListener loginListener;
    /**
     * Prefilled into the input field, and in the change path sent as the current address next to
     * the newly typed one.
     */
    private String email;
    private IResultListener changeBindListener;
    /**
     * Passed unchanged to sendNewEmailCode and then on to the code dialog.
     */
    private String emailVerifyToken;
    private TextView titleView4;

    public InputEmailDialog(Activity context) {
        super(context);
    }

    /**
     * In this path the typed text is the new address and the stored email is the old one. Progress
     * is shown before the call and closed in both callbacks before any other UI reaction.
     */
    private void requestChangeEmailCode() {
        String newEmail = emailInput.getText().toString().trim();
        showProgress();
        DataAnalyzeUtils.sendSmsCodeAction(activity,22,newEmail);
        AccountApi.getInstance().sendNewEmailCode(activity, email, newEmail, emailVerifyToken, funcType, new IStatusListener() {
            @Override
            public void onFailed(String result) {
                closeProgress();
                showDialogToast(result);
                DataAnalyzeUtils.sendSmsCodeResult(activity,22,newEmail,false,result);
            }

            @Override
            public void onSuccess() {
                closeProgress();
                openChangeEmailCodeDialog(email,newEmail,emailVerifyToken);
                DataAnalyzeUtils.sendSmsCodeResult(activity,22,newEmail,true,"");

            }
        });
    }

    /**
     * The address is captured once, so both callbacks report and forward exactly the string that
     * was sent, even if the field is edited while the request runs.
     */
    private void requestEmailCode() {
        final String inputEmail = emailInput.getText().toString().trim();
        showProgress();
        reportCodeRequest(inputEmail);
        AccountApi.getInstance().sendEmailVerifyCode(activity, inputEmail, funcType, new IStatusListener() {
            @Override
            public void onFailed(String result) {
                closeProgress();
                showDialogToast(result);
                reportCodeResult(inputEmail,false,result);

            }

            @Override
            public void onSuccess() {
                closeProgress();
                openEmailCodeDialog(inputEmail);
                reportCodeResult(inputEmail,true,"");

            }
        });
    }

    /**
     * Sets the disabled background and the normal background to the same grey and greys the text.
     * This is the starting state; the text watcher later switches the button through
     * updateButtonState.
     */
    private void disableNextButton() {
        nextButton.initStyle();
        nextButton.setDisabledBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));//置灰色
        nextButton.setEnabled(false);
        nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        nextButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));//置灰色
    }

    /**
     * A funcType that matches none of these checks leaves the layout's default title untouched.
     */
    private void updateTitle() {
        if (StatusCodes.isCode1(funcType)) {
            titleView4.setText(getString(R.string.hg_sdk_email_forgot_pwd_title));
        } else if (StatusCodes.isCode2(funcType)) {
            titleView4.setText(getString(R.string.hg_str_account_center_email_bind));
        } else if (StatusCodes.isCode10(funcType)) {
            titleView4.setText(getString(R.string.hg_str_account_center_email_change_title));
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * For isCode7, the cancel callback and the close both happen only when a login listener was
     * passed in. For isCode10 or isCode11, the account center dialog is shown as a single task
     * instead of plainly closing this one.
     */
    @Override
    protected void onToolBarBack() {
        if (StatusCodes.isCode7(funcType)) {
            if (loginListener != null) {
                loginListener.onLoginCancel(null);
                super.onToolBarBack();
            }
        } else if (StatusCodes.isCode10(funcType) || StatusCodes.isCode11(funcType)) {
            DialogStack.showDialogSingleTask(activity, AccountCenterNewDialog.class, createParams(),true);
        } else {
            super.onToolBarBack();
        }
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        funcType = getDataParam("func_type", -1);
        email = getDataParam("key_email", "");
        loginListener = getDataParam("call_back_listener", null);
        emailVerifyToken = (String) getDataParam("email_verify_token");
        changeBindListener = getDataParam("change_bind_listener", null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Only these two funcTypes emit an analytics event. The change path reports on its own inside
     * requestChangeEmailCode.
     */
    private void reportCodeRequest(String inputEmail) {
        if (StatusCodes.isCode1(funcType)) {
            DataAnalyzeUtils.sendSmsCodeAction(activity, 19, inputEmail);
        } else if (StatusCodes.isCode2(funcType)) {
            DataAnalyzeUtils.sendSmsCodeAction(activity, 20, inputEmail);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_center_bind_input_email;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);
        emailInput = (EditText) findViewById(R.id.editTextEmail);
        indicatorView = (HgBottomIndicatorView) findView(R.id.hg_pwd_indicator);
        titleView4 = (TextView) findView(R.id.txt_title);
        nextButton = (FancyButton) findView(R.id.btnNext);
        // Next starts disabled. The text watcher below is registered before any prefill, so the
        // later setText calls re-evaluate the button state.
        disableNextButton();
        updateTitle();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads funcType at click time, so the branch follows whatever value initData
                // stored.
                if (StatusCodes.isCode10(InputEmailDialog.this.funcType)) {
                    requestChangeEmailCode();
                    return;
                }
                requestEmailCode();
            }
        });
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState(!TextUtils.isEmpty(s.toString().trim()));
            }
        });
        // Because the watcher already exists, this prefill enables Next, and the cursor is placed
        // at the end of the address.
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
            emailInput.setSelection(email.length());
        }
        // The change flow clears the prefilled old address so the field takes the new one.
        // Clearing fires the watcher again and disables Next. The indicator shows step 1 of 3.
        if (StatusCodes.isCode10(funcType)) {
            emailInput.setText("");
            emailInput.setHint(getString(R.string.hg_sdk_account_center_input_new_email));
            setIndicatorStep(1, 3);
        }
    }

    public void setIndicatorStep(int step, int total) {
        indicatorView.setIndicator(step, total);
    }

    /**
     * Unlike disableNextButton, this leaves the disabled-background color alone and only swaps the
     * normal background and the text colors.
     */
    private void updateButtonState(boolean isEnable) {
        Logger.d("hgsdk", "updateButtonState isEnable:" + isEnable);
        nextButton.setEnabled(isEnable);
        if (isEnable) {
            nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            nextButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_button_txt_color_v2)));
        } else {
            nextButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_login_txt__dis_color_v2)));
            nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
        }
    }

    /**
     * Mirrors reportCodeRequest with the same event codes, so each request event gets a matching
     * result event.
     */
    private void reportCodeResult(String inputEmail, boolean isSuccess, String errorMessage) {
        if (StatusCodes.isCode1(funcType)) {

            DataAnalyzeUtils.sendSmsCodeResult(activity, 19, inputEmail, isSuccess, errorMessage);
        } else if (StatusCodes.isCode2(funcType)) {
            DataAnalyzeUtils.sendSmsCodeResult(activity, 20, inputEmail, isSuccess, errorMessage);
        }
    }

    /**
     * The code dialog gets func_type 11 rather than this dialog's own value, along with both
     * addresses and the token. The change-bind listener is forwarded; the login listener is not.
     */
    private void openChangeEmailCodeDialog(String oldEmail, String inputEmail, String emailVerifyToken) {
        DialogStack.showDialogWithData(activity,
                InputEmailCodeDialog.class,
                createParams()
                        .add("key_overlay", true)
                        .add("key_email", oldEmail)
                        .add("key_email_new", inputEmail)
                        .add("email_verify_token", emailVerifyToken)
                        .add("change_bind_listener", changeBindListener)
                        .add("func_type", 11));
    }

    /**
     * Forwards the entered address as key_email, together with this dialog's own funcType and
     * login listener.
     */
    private void openEmailCodeDialog(String inputEmail) {
        DialogStack.showDialogWithData(activity,
                InputEmailCodeDialog.class,
                createParams()
                        .add("key_overlay", true)
                        .add("key_email", inputEmail)
                        .add("func_type", funcType)
                        .add("call_back_listener", loginListener)
        );
    }
}
