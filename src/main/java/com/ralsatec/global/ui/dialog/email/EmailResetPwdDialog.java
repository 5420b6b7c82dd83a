/*
 * Dialog where the user types a new password twice and confirms it, serving three flows picked by
 * the func_type param: binding, registering, or resetting a forgotten password. initData stores
 * the flow, the email, the token and the one listener that flow uses; these fields are later read
 * by onClick and submitPassword. A shared text watcher re-checks both fields on every edit and
 * enables the next button only when they match and pass the letter-and-digit check. On submit, the
 * bind flow hands the credentials to its listener and opens the verify-code dialog, while the
 * other flows post to a server endpoint and, on code 0, notify their listener and return to the
 * email login dialog.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmailResetPwdDialog extends BaseDialog {

    private final String TAG = "hgsdk.email.reset.pwd";
    private FrameLayout backLayout;
    private FrameLayout closeLayout;
    private FancyButton nextButton;
    private EditText pwdInput1;
    private EditText pwdInput2;
    private TextView pwdTip1;
    private TextView pwdTip2;
    private ImageView eyeIcon1;
    private ImageView eyeIcon2;

    /**
     * Holds 1 until initData replaces it, and is only ever tested through the StatusCodes
     * predicates, never compared to a number.
     */
    public int funcType = 1;

    private String email;
    /**
     * Sent as the access token in the bind flow and as verifyToken in the register and reset
     * requests.
     */
    private String token;
    private OnLoginListener bindListener = null;
    private IResultListener registerListener = null;

    private IResultListener forgotPwdListener = null;

    /**
     * Each flag records whether its field currently shows plain text; both start false to match
     * the hidden-password input type set in initContent.
     */
    private AtomicBoolean pwdVisible1 = new AtomicBoolean(false);
    private AtomicBoolean pwdVisible2 = new AtomicBoolean(false);

    public EmailResetPwdDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // The cast unboxes an Object, so func_type must be stored as an Integer.
        funcType = (int) getDataParam("func_type");
        // Only the listener of the first matching flow is read; the other two stay null, and all
        // three stay null if no predicate matches.
        if (StatusCodes.isBindType(funcType)) {
            bindListener = (OnLoginListener) getDataParam("bind_listener");
        } else if (StatusCodes.isRegisterType(funcType)) {
            registerListener = (IResultListener) getDataParam("register_listener");
        } else if (StatusCodes.isForgotPwdType(funcType)) {
            forgotPwdListener = (IResultListener) getDataParam("forgot_pwd_listener");
        }
        email = (String) getDataParam("email");
        token = (String) getDataParam("token");
    }

    @Override
    public void onBackPressed() {
        // onToolBarBack runs before the base back handling.
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Close acts like back in the bind flow; every other flow jumps to EmailLoginDialog with
        // empty params.
        if (v == closeLayout) {
            if (StatusCodes.isBindType(funcType)) {
                onToolBarBack();
            } else {
                DialogStack.showDialogSingleTask(activity, EmailLoginDialog.class, DialogStack.createParams(), true);
            }
            return;
        }

        if (v == backLayout) {
            Logger.d(TAG, "call...back");
            onToolBarBack();
            return;
        }

        // The next button returns at once, while the eye-icon branches fall through to the end of
        // the method.
        if (v == nextButton) {
            Logger.d(TAG, "call...next");
            submitPassword();
            return;
        } else if (v == eyeIcon1) {
            togglePasswordVisibility(eyeIcon1, pwdInput1, pwdVisible1);
        } else if (v == eyeIcon2) {
            togglePasswordVisibility(eyeIcon2, pwdInput2, pwdVisible2);
        }
    }

    @Override
    public void setContentView(View layoutResID) {
        // Makes both the content and the window fill the screen, centered.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(layoutResID, params);

        //全屏
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
        attr.gravity = Gravity.CENTER;
        getWindow().setAttributes(attr);
    }

    /**
     * Reads the flag to choose the new state, e.g. false shows the open eye, switches to
     * visible-password input and sets the flag to true; the next tap reverses all three.
     */
    private void togglePasswordVisibility(ImageView eyeIcon, EditText inputField, AtomicBoolean visibleFlag) {
        if (visibleFlag.get()) {
            // 隐藏密码
            eyeIcon.setImageResource(R.drawable.hg_sdk_icon_eye_close);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            visibleFlag.set(false);
        } else {
            // 显示密码
            eyeIcon.setImageResource(R.drawable.hg_sdk_icon_eye_open);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            visibleFlag.set(true);
        }
        // Moves the cursor to the end of the text after the type change; skipped for empty text,
        // where there is nothing to move past.
        if (!TextUtils.isEmpty(inputField.getText())) {
            inputField.setSelection(inputField.getText().length());
        }
    }

    private void showVerifyCodeDialog() {
        // onToolBarBack runs before the verify-code dialog opens, and only the flow type and bind
        // listener are passed on.
        onToolBarBack();
        DialogStack.showDialogWithData(activity, EmailSendVerifyCodeDialog.class,
                DialogStack.createParams().add("func_type", funcType).add("bind_listener", bindListener));
    }

    /**
     * 提交密码
     */
    private void submitPassword() {
        // The first field's text is sent trimmed, the same text the watcher checks.
        String password = pwdInput1.getText().toString().trim();
        // The bind flow sends no request here: it packs the token, email and password into a
        // LoginResult, opens the verify-code dialog, then calls onLoginSucceed. With a null
        // bindListener nothing happens at all, not even a progress indicator.
        if (StatusCodes.isBindType(funcType)) {
            if (bindListener != null) {
                ThirdChannel channel = ThirdChannel.EMAIL_LOGIN;
                LoginResult loginResult = new LoginResult(channel);
                loginResult.setAccessToken(token);
                loginResult.putExtra("email", email);
                loginResult.putExtra("password", password);
                showVerifyCodeDialog();
                bindListener.onLoginSucceed(channel, loginResult);
            }
            return;
        }

        // Each of the two callbacks below calls closeProgress to pair with this.
        showProgress();

        Map<String, Object> params = null;
        // In the register flow the email, password and verifyToken are put into whatever map
        // getProtocolMap returns; in other cases, or when it returns null, a fresh map is used.
        if (StatusCodes.isRegisterType(funcType) && Global.getInstance().getProtocolMap() != null) {
            params = Global.getInstance().getProtocolMap();
        } else {
            params = new HashMap<>();
        }
        params.put("email", email);
        params.put("password", password);
        params.put("verifyToken", token);

        // The reset endpoint is the default and register overrides it, so the forgot-password
        // flow, and any flow matching no predicate, posts to reset.
        String reqUrl = UrlConfig.ApiEndpoint.EMAIL_RESET_PWD.getFullUrl();
        if (StatusCodes.isRegisterType(funcType)) {
            reqUrl = UrlConfig.ApiEndpoint.EMAIL_REGISTER.getFullUrl();
        }
        TrackDataBuilder.track(activity, reqUrl, params, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onFailure(int code, String err) {
                closeProgress();
                // The same event name is tracked for failures of both register and reset, with the
                // server message and code.
                EventTracker.track(activity, "g_email_bind_code_failed", "msg", err, "code", code);
                Logger.d(TAG, "bindEmail...onFailure...statusCode:" + code + "..err:" + err);
                CommonUtils.showToast(activity, err, 0);
            }

            @Override
            public void onSuccess(Result res, boolean fromCache) {
                Logger.d(TAG, "bindEmail...onSuccess...result.code:" + res.getCode() + "..result.msg:" + res.getMsg());
                closeProgress();
                // Only code 0 counts as success; any other code shows the server message and
                // leaves the dialog open so the user can retry.
                if (res.getCode() == 0) {
                    CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, StatusCodes.isRegisterType(funcType) ?
                            R.string.hg_str_email_register_success_tip : R.string.hg_str_email_reset_password_success_tip)), 0);
                    String result = email + "split_string" + password;
                    if (StatusCodes.isRegisterType(funcType) && registerListener != null) {
                        registerListener.onRet(result);
                    } else if (StatusCodes.isForgotPwdType(funcType) && forgotPwdListener != null) {
                        forgotPwdListener.onRet(result);
                    }

                    // Only the forgot-password flow saves the new password through Global;
                    // registering does not.
                    if (StatusCodes.isForgotPwdType(funcType)) {
                        Global.getInstance().updateEmailPassWord(activity, email, password);
                    }
                    DialogStack.showDialogSingleTask(activity, EmailLoginDialog.class, DialogStack.createParams(), true);
                } else {
                    CommonUtils.showToast(activity, res.getMsg(), 0);
                }
            }
        });
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        EventTracker.track(activity, "g_email_bind_show");
        backLayout = (FrameLayout) findView(R.id.img_back);
        backLayout.setOnClickListener(this);

        closeLayout = (FrameLayout) findView(R.id.img_close);
        closeLayout.setOnClickListener(this);

        nextButton = (FancyButton) findView(R.id.btn_next);
        // Next stays disabled until the watcher finds both fields valid and equal.
        CommonUtils.setFancyButtonEnable(activity, nextButton, false);
        nextButton.setOnClickListener(this);

        pwdInput1 = (EditText) findView(R.id.et_pwd1);
        pwdInput1.addTextChangedListener(passwordWatcher);
        pwdInput2 = (EditText) findView(R.id.et_pwd2);
        pwdInput2.addTextChangedListener(passwordWatcher);

        pwdTip1 = (TextView) findView(R.id.pwd_tip1);

        pwdTip2 = (TextView) findView(R.id.pwd_tip2);
        // The mismatch tip stays hidden until the second field has text.
        pwdTip2.setVisibility(View.GONE);

        eyeIcon1 = (ImageView) findView(R.id.iv_psd_display1);
        eyeIcon1.setOnClickListener(this);
        eyeIcon1.setImageResource(R.drawable.hg_sdk_icon_eye_close);
        // Both fields start as hidden password input, consistent with the false visibility flags
        // and closed-eye icons.
        pwdInput1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        eyeIcon2 = (ImageView) findView(R.id.iv_psd_display2);
        eyeIcon2.setOnClickListener(this);
        eyeIcon2.setImageResource(R.drawable.hg_sdk_icon_eye_close);
        pwdInput2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        // The root view gets the size from getLayoutWidth and getLayoutHeight, centered inside the
        // full-screen window.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        layoutParams.gravity = Gravity.CENTER;
        View rootLayout = findView(R.id.layout_root);
        rootLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_reset_pwd;
    }

    // 密码输入框监听器
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // 输入前
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 输入中
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 输入后
            String password1 = pwdInput1.getText().toString().trim();
            String password2 = pwdInput2.getText().toString().trim();

            // 检查密码有效性
            if (!UiTextUtils.hasLetterAndDigit(password1)) {
                pwdTip1.setTextColor(Color.parseColor("#F44336"));
            } else {
                pwdTip1.setTextColor(Color.parseColor("#212121"));
            }

            // Tip 2 shows only when the second field has text that differs from the first, e.g.
            // "abc1" against "abc" shows it, while an empty second field hides it.
            if (TextUtils.isEmpty(password2)) {
                pwdTip2.setVisibility(View.GONE);
            } else {
                if (!password2.equals(password1)) {
                    pwdTip2.setVisibility(View.VISIBLE);
                } else {
                    pwdTip2.setVisibility(View.GONE);
                }
            }

            // 按钮启用状态
            boolean isValid = UiTextUtils.hasLetterAndDigit(password1)
                    && UiTextUtils.hasLetterAndDigit(password2)
                    && password1.equals(password2);

            CommonUtils.setFancyButtonEnable(activity, nextButton, isValid);
        }
    };
}
