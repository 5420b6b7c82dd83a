/*
 * Handles email and password login in a dialog and starts the registration and password-reset
 * flows from it. Login sends the trimmed fields to LoginUtil; on a success state it reads the
 * shared login result from Global, shows consent toasts on Korean locales, closes and notifies the
 * OnLoginListener. Registration loads the sign-up agreement (prefetched in showAfter and cached in
 * protocolResult), shows ProtocolNewDialog when required, then opens EmailSendVerifyCodeDialog
 * with func_type 0; reset opens the same dialog with func_type 1. Both flows pass this dialog as
 * the IResultListener, so onRet receives the resulting credentials and logs in with them. The
 * confirm button stays disabled until both fields contain non-blank text.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.ProtocolResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.ProtocolNewDialog;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Email登录
 */
public class EmailLoginDialog extends BaseDialog implements IResultListener {
    protected LinearLayout backView, closeView;
    private FancyButton confirmButton;
    private EditText passwordEdit, addressEdit;
    private TextView forgotPwdView, registerView;
    private ImageView eyeView;
    private OnLoginListener loginListener;
    /**
     * Holder for the password visibility state, handed to togglePasswordVisibility, which flips
     * it; it starts false to match the closed-eye icon set in initContent.
     */
    private AtomicBoolean passwordVisible = new AtomicBoolean(false);
    /**
     * Cached agreement from the last successful fetch; stays null while no fetch has returned code
     * 0.
     */
    private ProtocolResult protocolResult;
    public EmailLoginDialog(Activity context) {
        super(context);
    }

    @Override protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_login;
    }

    @Override public void initData(Map<String, Object> params) {
        super.initData(params);
        loginListener = (OnLoginListener) getDataParam("login_listener");
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        // Close and back both report a cancel for the email channel before closing, so the caller
        // always learns the dialog went away.
        if (v == closeView || v == backView) {
            if (loginListener != null) {
                loginListener.onLoginCancel(ThirdChannel.EMAIL_LOGIN);
            }
            closeDialog();
        } else if (v == registerView) { //点击注册
            // Clears the shared protocol choices before the sign-up agreement flow collects new
            // ones.
            Global.getInstance().setProtocolMap(null);
            loadProtocolThenCheck();
        } else if (v == forgotPwdView) { //点击重置密码
            DialogStack.createAndShowDialog(activity, EmailSendVerifyCodeDialog.class, DialogStack.createParams()
                    .add("forgot_pwd_listener", this)
                    .add("key_overlay", Boolean.TRUE)
                    .add("func_type", Integer.valueOf(1)), false);
        } else if (v == confirmButton) { //点击登录按钮
            doLogin();
        } else if (v == eyeView) { //点击小眼睛
            togglePasswordVisibility(eyeView, passwordEdit, passwordVisible);
        }
    }

    /**
     * Does nothing at all, not even the progress indicator, when no login listener was given, so
     * the result would have no receiver.
     */
    private void doLogin() {
        String account = addressEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (loginListener != null) {
            showProgress();
            // 通过帐号密码登录
            LoginUtil.loginByEmailPassword(activity, account, password, new OnResultListener() {
                @Override public void onResult(Intent intent) {
                    closeProgress();
                    int state = intent.getIntExtra("state", -1);
                    // States 0 and 3 both count as success; any other state, including the -1
                    // default when the extra is missing, shows the message from the intent as a
                    // toast.
                    if (state == 0 || state == 3) {
                        Logger.d("EmailLoginDialog","email...login...onSuccess...");
                        ThirdChannel channel = ThirdChannel.EMAIL_LOGIN;
                        LoginResult loginResult = new LoginResult(channel);
                        com.ralsatec.global.domain.LoginResult result = Global.getInstance().getOurLoginResult();
                        // The listener is notified only when Global holds a login result;
                        // otherwise the dialog stays open and only a log line is written.
                        if (result != null) {
                            showProtocolToasts();
                            loginResult.putExtra("login_result", result);
                            closeDialog();
                            loginListener.onLoginSucceed(channel, loginResult);
                        }else{
                            Logger.d("EmailLoginDialog","email...login...onSuccess...loginResult...is...null");
                        }
                    } else {
                        String msg = intent.getStringExtra("msg");
                        Logger.d("EmailLoginDialog","email...login..."+msg);
                        CommonUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Reads the consent map from Global and clears it at once, so each set of choices produces
     * toasts only once. Toasts appear only when the locale name starts with "KO", ignoring case.
     * The key "pushAgr" selects the email agree or refuse text and "pushDvAgr" selects the push
     * agree or refuse text, each formatted with the app name and today's date in year-month-day
     * form. Any other key leaves str null, and no toast is shown.
     */
    private void showProtocolToasts() {
        CommonUtils.runOnMainThread(activity, () -> {
            try {
                HashMap<String, Boolean> protocolStateMap = Global.getInstance().getProtocolStateMap();
                Global.getInstance().setProtocolStateMap(null);
                if (protocolStateMap != null) {
                    String lang = DeviceUtils.getLocaleName(activity);
                    if (!TextUtils.isEmpty(lang) && lang.toUpperCase().startsWith("KO")) {
                        String appName = DeviceUtils.getAppName(activity);//获取app名称
                        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                        Set<String> keySet = protocolStateMap.keySet();
                        for (String key : keySet) {
                            boolean state = protocolStateMap.get(key);
                            String str = null;
                            //邮箱协议
                            if ("pushAgr".equals(key)) {
                                if (state) {
                                    str = ResourceHelper.getFormattedString(activity, "hg_str_protocol_email_agree", appName, currentDate);
                                } else {
                                    str = ResourceHelper.getFormattedString(activity, "hg_str_protocol_email_refuse", appName, currentDate);
                                }
                            }
                            //推送协议
                            if ("pushDvAgr".equals(key)) {
                                if (state) {
                                    str = ResourceHelper.getFormattedString(activity, "hg_str_protocol_push_agree", appName, currentDate);
                                } else {
                                    str = ResourceHelper.getFormattedString(activity, "hg_str_protocol_push_refuse", appName, currentDate);
                                }
                            }
                            if (!TextUtils.isEmpty(str)) {
                                showToast(str);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        });
    }

    /**
     * Uses the cached agreement when present; otherwise fetches it behind a progress indicator and
     * shows the server message as a toast on failure.
     */
    private void loadProtocolThenCheck(){
        if (protocolResult != null) {
            checkRegisterProtocol();
        }else{
            showProgress();
            fetchRegisterAgreement(new IStatusListener() {
                @Override public void onFailed(String msg) {
                    closeProgress();
                    CommonUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
                }

                @Override public void onSuccess() {
                    closeProgress();
                    checkRegisterProtocol();
                }
            });
        }
    }
    /**
     * Requires protocolResult to be non-null, which both paths through loadProtocolThenCheck
     * guarantee.
     */
    private void checkRegisterProtocol() {
        if (protocolResult.showRegisterProtocol()) { //是否显示协议
            DialogStack.showDialogWithData(
                    activity,
                    ProtocolNewDialog.class,
                    DialogStack.createParams()
                            .add("key_overlay", Boolean.TRUE)
                            .add("protocol_items", protocolResult)
                            .add("func_type", Integer.valueOf(0))
                            .add("k_callback", new IStatusListener() {
                                @Override public void onSuccess() {
                                    showVerifyCodeDialog();
                                }

                                // Declining the agreement does nothing, leaving the user on the
                                // login dialog.
                                @Override public void onFailed(String msg) {
                                }
                            })
            );
        } else {
            showVerifyCodeDialog();
        }
    }

    /**
     * func_type 0 selects registration, while the forgot-password path passes 1, and this dialog
     * is registered as the listener that later receives credentials in onRet.
     */
    private void showVerifyCodeDialog(){
        DialogStack.createAndShowDialog(activity, EmailSendVerifyCodeDialog.class, DialogStack.createParams()
                                                .add("register_listener", this)
                                                .add("key_overlay", Boolean.TRUE)
                                                .add("func_type", Integer.valueOf(0)), false);
    }

    @Override public void setContentView(View view) {
        // The dialog content and window both fill the screen; the visible panel is sized
        // separately in onInitFinished.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);//修改params才能实现修改界面居中
    }

    @Override public void showAfter() {
        super.showAfter();
        fetchRegisterAgreement(null);
    }

    @Override protected void initContent(Map<String, Object> params) {
        //初始化界面控件
        backView = findView(R.id.img_email_login_back);
        backView.setOnClickListener(this);
        closeView = findView(R.id.img_email_login_close);
        closeView.setOnClickListener(this);
        confirmButton = findView(R.id.btn_account_confirm);
        confirmButton.setOnClickListener(this);
        // Starts disabled because both fields are empty; inputWatcher re-enables it once each has
        // text.
        setConfirmEnabled(false);
        passwordEdit = findView(R.id.et_email_login_psd);
        passwordEdit.addTextChangedListener(inputWatcher);
        addressEdit = findView(R.id.et_email_login_address);
        addressEdit.addTextChangedListener(inputWatcher);
        forgotPwdView = findView(R.id.t_email_login_forget_psd);
        forgotPwdView.setOnClickListener(this);
        registerView = findView(R.id.t_email_login_register);
        registerView.setOnClickListener(this);
        eyeView = findView(R.id.iv_psd_display);
        eyeView.setOnClickListener(this);
        eyeView.setImageResource(R.drawable.hg_sdk_icon_eye_close);
        // Starts in hidden-password mode, matching the closed-eye icon and the false visibility
        // flag.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.DEFAULT); // 适配输入隐藏密码
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        FrameLayout rootPanelLayout = findView(R.id.layout_root);
        //计算宽高
        int layoutWidth = getLayoutWidth();
        int layoutHeight = getLayoutHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                layoutWidth,
                layoutHeight
        );
        layoutParams.gravity = Gravity.CENTER;
        rootPanelLayout.setLayoutParams(layoutParams);
    }

    /**
     * Switches the field between hidden and visible password input and updates the icon and flag
     * to match. Changing the input type can move the cursor, so it is placed back at the end of
     * any text. The typeface is reset afterwards so both modes use the same default font.
     */
    private void togglePasswordVisibility(ImageView eyeView, EditText psdInput, AtomicBoolean isEyeOpen) {
        if (isEyeOpen.get()) {
            eyeView.setImageResource(R.drawable.hg_sdk_icon_eye_close);
            psdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            isEyeOpen.set(false);
        } else {
            eyeView.setImageResource(R.drawable.hg_sdk_icon_eye_open);
            psdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            isEyeOpen.set(true);
        }
        if(!TextUtils.isEmpty(psdInput.getText())){
            psdInput.setSelection(psdInput.getText().length());
        }
        psdInput.setTypeface(Typeface.DEFAULT);// 适配输入隐藏密码
    }

    /**
     * With a null listener, as in the prefetch from showAfter, the agreement is only cached on
     * success and failures go only to the log. Only a response code of 0 updates protocolResult;
     * any other code is reported as a failure with the server message.
     */
    private void fetchRegisterAgreement(final IStatusListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        TrackDataBuilder.track(activity,
                UrlConfig.ApiEndpoint.EMAIL_REGISTER_AGREEMENT.getFullUrl(),
                params,
                new ResultCallbackBase<ProtocolResult>(ProtocolResult.class) {
                    @Override
                    public void onFailure(int code, String err) {
                        Logger.d("EmailLoginDialog","EMAIL_REGISTER_AGREEMENT.onFailure..."+"statusCode:"+code+"..err:"+err);
                        if(listener != null){
                            listener.onFailed(err);
                        }
                    }

                    @Override
                    public void onSuccess(ProtocolResult result, boolean isFromCache) {
                        Logger.d("EmailLoginDialog","EMAIL_REGISTER_AGREEMENT.onSuccess..."+"result.code:"+result.getCode()+"..result.msg:"+result.getMsg());
                        if(result.getCode() == 0){
                            protocolResult = result;
                            if(listener != null){
                                listener.onSuccess();
                            }
                        }else{
                            if(listener != null){
                                listener.onFailed(result.getMsg());
                            }
                        }
                    }
                });
    }

    private void setConfirmEnabled(boolean enable) {
        CommonUtils.setFancyButtonEnable(activity, confirmButton, enable);
    }

    @Override
    public void onRet(String resultStr) {
        try {
            if (!TextUtils.isEmpty(resultStr)) {
                String[] split = resultStr.split("split_string");
                if (split.length == 2) {
                    addressEdit.setText(split[0]);
                    passwordEdit.setText(split[1]);
                }
                doLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attached to both fields, so an edit in either re-checks both trimmed values; a field holding
     * only spaces counts as empty.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override public void afterTextChanged(Editable s) {
            String account = addressEdit.getText().toString().trim();
            String pwd = passwordEdit.getText().toString().trim();
            boolean enabled = !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd);
            setConfirmEnabled(enabled);
        }
    };


}
