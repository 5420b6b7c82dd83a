/*
 * Runs the email verification-code step for four flows picked by funcType: registration, forgotten
 * password, binding and unbinding. Each flow has its own listener, read in initData. Tapping the
 * countdown view fetches an image code and opens ImgVerityCodeDialog; when the user types that
 * code back correctly, sendVerifyCode asks the server to mail a code and starts the countdown.
 * Tapping next sends the email and the mailed code to be checked. The returned token either goes
 * straight to the unbind listener or, in the other flows, is handed with the email, funcType and
 * listeners to EmailResetPwdDialog, while text and check listeners keep the countdown and next
 * buttons enabled only when the inputs allow it.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.verify.VerifyCodeResult;
import com.ralsatec.global.verify.VerifyTokenResult;
import com.ralsatec.global.widget.fancybuttons.FancyButton;
import com.ralsatec.global.widget.textview.CountDownTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 【邮箱】发送验证码页面
 * 包括注册、忘记密码，分别调用接口
 */
public class EmailSendVerifyCodeDialog extends BaseDialog {

    /**
     * Flow selector read from the func_type param and tested with StatusCodes.isCode0 to isCode3.
     * The inline comments mark isCode0 as register and isCode1 as forgot password; isCode2 and
     * isCode3 pair with the bind and unbind listeners. It holds 1 until initData runs.
     */
    public int funcType = 1;
    //解绑回调
    private OnLoginListener unbindListener = null;
    //绑定回调
    private OnLoginListener bindListener = null;
    //注册回调
    private IResultListener registerListener = null;
    //忘记密码回调
    private IResultListener forgotPwdListener = null;
    private TextView protocolText;
    /**
     * Tappable only while the trimmed email is non-empty. A tap starts the image-code step, and
     * the view counts down once the server reports that the email code was sent.
     */
    private CountDownTextView countDownView;
    private EditText emailInput;
    private EditText verifyCodeInput;
    private FancyButton nextButton;
    private CheckBox agreeCheckBox;
    private FrameLayout backButton;
    private FrameLayout closeButton;


    public EmailSendVerifyCodeDialog(Activity context) {
        super(context);
    }

    @Override
    public void initData(Map<String, Object> map) {
        super.initData(map);

        // Unboxes the Integer stored under func_type, so the params must carry it. Only the
        // listener of the matching flow is read; the other three stay null, and later code checks
        // them for null before use.
        funcType = (int) getDataParam("func_type");
        if (StatusCodes.isCode2(funcType)) {
            bindListener = (OnLoginListener) getDataParam("bind_listener");
        } else if (StatusCodes.isCode0(funcType)) {
            registerListener = (IResultListener) getDataParam("register_listener");
        } else if (StatusCodes.isCode1(funcType)) {
            forgotPwdListener = (IResultListener) getDataParam("forgot_pwd_listener");
        } else if (StatusCodes.isCode3(funcType)) {
            unbindListener = (OnLoginListener) getDataParam("unbind_listener");
        }
    }

    @Override
    public void onBackPressed() {
        // Closes through onToolBarBack before the default handling. Unlike the back button, the
        // system back key does not send onLoginCancel to the bind or unbind listener.
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeButton) {
            Logger.d("hgsdk.email.send.verify.code", "call...close");
            // Returns to EmailLoginDialog through the dialog stack and reports nothing to any
            // listener. initContent hides this button in the bind and unbind flows, which leaves
            // only the back button, and that one does report a cancel.
            DialogStack.showDialogSingleTask(activity, EmailLoginDialog.class, DialogStack.createParams(), true);

        } else if (v == backButton) {
            Logger.d("hgsdk.email.send.verify.code", "call...back");
            // Closes this dialog first, then tells the bind or unbind caller that the email step
            // was cancelled. The funcType checks let only the listener of the current flow fire.
            onToolBarBack();
            if (null != bindListener && StatusCodes.isCode2(funcType)) {
                bindListener.onLoginCancel(ThirdChannel.EMAIL_LOGIN);
            }
            if (null != unbindListener && StatusCodes.isCode3(funcType)) {
                unbindListener.onLoginCancel(ThirdChannel.EMAIL_LOGIN);
            }
        } else if (v == countDownView) {
            Logger.d("hgsdk.email.send.verify.code", "call...verify..email..again");

            // Only the register and forgot-password flows record a tracking event; bind and unbind
            // record none.
            if (StatusCodes.isCode0(funcType)) {//注册页面
                EventTracker.track(activity, "g_register_verification_code");
            } else if (StatusCodes.isCode1(funcType)) {//忘记密码页面
                EventTracker.track(activity, "g_forgot_password_verification_code");
            }

            // No code is mailed yet: the image code must be passed first, and sendVerifyCode runs
            // only from the image dialog's listener.
            requestImageVerifyCode();

        } else if (v == nextButton) {
            Logger.d("hgsdk.email.send.verify.code", "call...btn..finish");
            submitVerifyCode();
        }

    }

    @Override
    public void setContentView(View view) {
        // Makes the window fill the screen in both directions, so that onInitFinished can centre
        // the sized root layout inside it.
        super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

    }

    /**
     * Fetches a fresh image code with an empty request body. On result code 0 it opens
     * ImgVerityCodeDialog with the expected code and a listener that forwards the code the user
     * typed to sendVerifyCode. Any other code, or a transport failure, only shows the message as a
     * toast. Both callbacks close the progress shown at the start.
     */
    private void requestImageVerifyCode() {
        showProgress();
        HashMap<String, Object> hashMap = new HashMap<>();
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_SEND_IMAGE_VERIFY_CODE.getFullUrl(), hashMap, new ResultCallbackBase<VerifyCodeResult>(VerifyCodeResult.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                closeProgress();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(activity, err, 0);
            }

            @Override
            public void onSuccess(VerifyCodeResult result, boolean isCache) {
                closeProgress();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                if (result.getCode() == 0) {
                    DialogStack.createAndShowDialog(activity, ImgVerityCodeDialog.class, DialogStack.createParams()
                            .add("image_verify_code", result.getVerifyCode())
                            .add("key_overlay", true)
                            .add("listener", (IResultListener) (res) -> {
                                sendVerifyCode(res);
                            }), false);
                } else {
                    CommonUtils.showToast(activity, result.getMsg(), 0);
                }
            }
        });
    }

    /**
     * Asks the server to check the email and the mailed code. On result code 0 the result carries
     * a verify token for the next step. Non-zero codes and failures show a toast and leave the
     * dialog open for another try.
     */
    private void submitVerifyCode() {
        showProgress();
        HashMap<String, Object> hashMap = new HashMap<>();

        String email = emailInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();

        hashMap.put("email", email);
        hashMap.put("code", verifyCode);
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_VERIFY_CODE.getFullUrl(), hashMap, new ResultCallbackBase<VerifyTokenResult>(VerifyTokenResult.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                closeProgress();
                Logger.d("hgsdk.email.send.verify.code", "verifyEmail..onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(activity, err, 0);
            }

            @Override
            public void onSuccess(VerifyTokenResult verifyTokenResult, boolean isCache) {
                closeProgress();
                Logger.d("hgsdk.email.send.verify.code", "verifyEmail..onSuccess...result.code:" + verifyTokenResult.getCode() + "..result.msg:" + verifyTokenResult.getMsg());

                if (verifyTokenResult.getCode() == 0) {
                    // The unbind flow ends here. The email becomes the openId and the token the
                    // access token of a LoginResult handed to unbindListener, and then this dialog
                    // closes. With no listener, nothing happens and the dialog stays open.
                    if (StatusCodes.isCode3(funcType)) {
                        if (null != unbindListener) {
                            LoginResult result = new LoginResult();
                            result.setOpenId(email);
                            result.setAccessToken(verifyTokenResult.getVerifyToken());
                            unbindListener.onLoginSucceed(ThirdChannel.EMAIL_LOGIN, result);
                            onToolBarBack();
                        }
                        return;
                    }

                    // Every other flow continues in EmailResetPwdDialog, which receives funcType,
                    // all three remaining listeners (those not read in initData are null), the
                    // email and the token. This dialog is not closed here.
                    DialogStack.showDialogWithData(activity, EmailResetPwdDialog.class, DialogStack.createParams()
                            .add("key_overlay", true)
                            .add("func_type", funcType)
                            .add("bind_listener", bindListener)
                            .add("register_listener", registerListener)
                            .add("forgot_pwd_listener", forgotPwdListener)
                            .add("email", email)
                            .add("token", verifyTokenResult.getVerifyToken()));
                } else {
                    CommonUtils.showToast(activity, verifyTokenResult.getMsg(), 0);
                }
            }
        });
    }

    @Override
    protected void initContent(Map<String, Object> data) {

        protocolText = (TextView) findView(R.id.tv_protocol);
        backButton = (FrameLayout) findView(R.id.img_back);
        backButton.setOnClickListener(this);
        closeButton = (FrameLayout) findView(R.id.img_close);
        closeButton.setOnClickListener(this);

        emailInput = (EditText) findView(R.id.et_email);

        // Enables the countdown view whenever the trimmed email is non-empty, and works out next
        // the same way as the code watcher. It reads countDownView and verifyCodeInput, which are
        // assigned further down in this method, before any user edit can fire the watcher.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = EmailSendVerifyCodeDialog.this.emailInput.getText().toString().trim();
                countDownView.setEnabled(!TextUtils.isEmpty(email));

                String verifyCode = verifyCodeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(verifyCode)) {
                    if (StatusCodes.isCode0(funcType)) {//注册
                        setNextEnabled(agreeCheckBox.isChecked());
                    } else {//忘记密码、绑定、解绑
                        setNextEnabled(true);
                    }
                } else {
                    setNextEnabled(false);
                }

            }
        });

        verifyCodeInput = (EditText) findView(R.id.et_verify_code);
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = EmailSendVerifyCodeDialog.this.emailInput.getText().toString().trim();
                String verifyCode = verifyCodeInput.getText().toString().trim();
                // Next needs both trimmed fields to be non-empty, plus a checked agreement box
                // when isCode0 holds; the other flows ignore the box.
                setNextEnabled((!TextUtils.isEmpty(email) && !TextUtils.isEmpty(verifyCode))
                        && (!StatusCodes.isCode0(funcType) || agreeCheckBox.isChecked()));

            }
        });

        countDownView = (CountDownTextView) findView(R.id.count_down);
        // Starts disabled because the email field starts empty; the email watcher turns it on.
        countDownView.setEnabled(false);
        countDownView.setOnClickListener(this);

        nextButton = (FancyButton) findView(R.id.btn_next);
        CommonUtils.setFancyButtonEnable(activity, nextButton, false);
        nextButton.setOnClickListener(this);

        agreeCheckBox = (CheckBox) findView(R.id.cb_agree_protocol);
        // Checking the box enables next only if both fields are filled, without looking at
        // funcType. The box is visible only in the isCode0 flow. Unchecking always disables next.
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                String email = emailInput.getText().toString().trim();
                String verifyCode = verifyCodeInput.getText().toString().trim();
                setNextEnabled((!TextUtils.isEmpty(email) && !TextUtils.isEmpty(verifyCode)));
            } else {
                setNextEnabled(false);
            }
        });


        UiTextUtils.setEmailProtocolText(activity, protocolText);

        //不同的页面，显示不同的标题
        TextView tvTitle = (TextView) findView(R.id.tv_title);
        // The title and visible controls follow funcType. Any value other than isCode0, isCode2 or
        // isCode3 gets the forgot-password title.
        if (StatusCodes.isCode0(funcType)) {
            tvTitle.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_register_text)));

            agreeCheckBox.setVisibility(View.VISIBLE);
        } else if (StatusCodes.isCode2(funcType)) {
            tvTitle.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_bind)));

            agreeCheckBox.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        } else if (StatusCodes.isCode3(funcType)) {
            tvTitle.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_unbind)));

            agreeCheckBox.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        } else {
            tvTitle.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_forgot_password)));

            agreeCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // Sizes the root layout to the BaseDialog layout width and height and centres it in the
        // full-screen window.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    private void setNextEnabled(boolean enabled) {
        CommonUtils.setFancyButtonEnable(activity, nextButton, enabled);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_verify_code;
    }

    /**
     * Asks the server to mail a code to the address currently typed, passing along the image code
     * the user just confirmed. emailType tells the server which flow is running: bindCode,
     * unbindCode, verifyCode for isCode0, and updateCode for anything else.
     */
    private void sendVerifyCode(String code) {
        showProgress();
        HashMap<String, Object> hashMap = new HashMap<>();
        String email = emailInput.getText().toString();
        hashMap.put("code", code);
        hashMap.put("email", email);

        String emailType;
        if (StatusCodes.isCode2(funcType)) {
            // Fully qualified because the simple name LoginResult is already taken by the imported
            // third.domain class.
            com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getLoginResult();
            // Bind and unbind add the current session's access token only when Global holds a
            // login result. Without one, the request is sent without it.
            if (null != loginResult) {
                hashMap.put("accessToken", loginResult.getAccessToken());
            }
            emailType = "bindCode";
        } else if (StatusCodes.isCode3(funcType)) {
            com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getLoginResult();
            if (null != loginResult) {
                hashMap.put("accessToken", loginResult.getAccessToken());
            }
            emailType = "unbindCode";
        } else if (StatusCodes.isCode0(funcType)) {
            emailType = "verifyCode";
        } else {
            emailType = "updateCode";
        }
        hashMap.put("emailType", emailType);

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_SEND_VERIFY_CODE.getFullUrl(), hashMap, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                closeProgress();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(activity, err, 0);
            }

            @Override
            public void onSuccess(Result result, boolean isCache) {
                closeProgress();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                if (result.getCode() == 0) {
                    // The countdown starts only after the server confirms the mail was sent with
                    // result code 0.
                    countDownView.startCountDown();
                } else {
                    CommonUtils.showToast(activity, result.getMsg(), 0);
                }
            }
        });
    }
}
