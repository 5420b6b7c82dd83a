/*
 * Collects an email address and asks the server to send a verification code for binding it to the
 * logged-in account; on success it opens EmailVerifyDialog with the address and binding options.
 * initData reads whether binding is forced and which dialog to continue to. Forced binding hides
 * the close icon and stops back from cancelling. Cancelling reports a result of -1 through Global
 * and clears the whole dialog stack. The request carries the current access token, so it stops
 * with a login prompt when no login result exists, and the progress indicator is closed on every
 * outcome.
 */
package com.ralsatec.global.ui.dialog;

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
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

/**
 * Email bind dialog
 */
public class EmailBindDialog extends BaseDialog {

    private ImageView closeButton4;
    private FancyButton nextButton;
    private EditText emailInput;
    private CheckBox agreeCheckBox;

    /**
     * Name of the dialog to continue to, forwarded to EmailVerifyDialog; empty when not supplied.
     */
    private String pageSource;
    private static String TAG = "hgsdk.email.bind";
    /**
     * When true the user cannot dismiss the dialog: the close icon is hidden and back does not
     * cancel.
     */
    private boolean forceBind;

    public EmailBindDialog(Activity activity) {
        super(activity);
    }

    /**
     * Notify binding was cancelled and close activity
     */
    private void notifyCancelAndClose() {
        // -1 and an empty string are passed as the cancelled bind result before every dialog is
        // removed.
        Global.getInstance().noticeBindEmailResult(-1, "");
        Logger.d(TAG, "email...bind..call...close");
        DialogStack.removeAllAndFinish(activity);
    }

    /**
     * Request to send verification code
     */
    private void requestBindCode() {
        showProgress();
        EventTracker.track(activity, "g_email_bind_call_code");
        // Trimmed, so spaces typed before or after the address are not sent; this matches the
        // trimmed value the Next button check uses.
        final String email = emailInput.getText().toString().trim();
        HashMap<String, Object> params = new HashMap<>();
        params.put(ParamKeys.MAIL_ADDRESS, email);
        params.put(ParamKeys.GAME_NAME_FIELD, DeviceUtils.getAppName(activity));
        
        LoginResult loginResult = Global.getInstance().getLoginResult();
        // With no login result there is no access token to send, so the flow ends here: progress
        // is closed, a login-first toast is shown, and all dialogs are removed before the activity
        // finishes.
        if (loginResult == null) {
            closeProgress();
            Logger.d(TAG, "bindEmail...loginResult...is..null");
            CommonUtils.showToast(activity, ErrorCode2.LOGIN_FIRST.getLocalizedMessage(activity), Toast.LENGTH_SHORT);
            DialogStack.removeAllAndFinish(activity);
            return;
        }
        params.put(ParamKeys.ACCESS_TOKEN, loginResult.getAccessToken());

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_VERIFY.getFullUrl(), params,
                new ResultCallbackBase<Result>(Result.class) {
                    @Override
                    public void onFailure(int code, String errMsg) {
                        closeProgress();
                        EventTracker.track(activity, "g_email_bind_code_failed", "msg", errMsg, "code", code);
                        Logger.d(TAG, "bindEmail...onFailure...statusCode:" + code + "..err:" + errMsg);
                        CommonUtils.showToast(activity, errMsg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSuccess(Result result, boolean isCache) {
                        Logger.d(TAG, "bindEmail...onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                        closeProgress();
                        // Code 0 means success; any other code counts as a failure and its message
                        // is shown.
                        if (result.getCode() == 0) {
                            EventTracker.track(activity, "g_email_bind_code_succ");
                            // The verification dialog opens as an overlay; IS_AGREE is sent as the
                            // string 1 or 0 from the agreement checkbox.
                            DialogStack.showDialogWithData(activity, EmailVerifyDialog.class, DialogStack.createParams()
                                    .add("key_overlay", true)
                                    .add(ParamKeys.FORCE_BIND, forceBind)
                                    .add(ParamKeys.IS_AGREE, agreeCheckBox.isChecked() ? "1" : "0")
                                    .add(ParamKeys.NEXT_DIALOG_NAME, pageSource)
                                    .add("email", email));
                        } else {
                            EventTracker.track(activity, "g_email_bind_code_failed", "msg", result.getMsg(), "code", result.getCode());
                            CommonUtils.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        // The data must hold a Boolean under FORCE_BIND, because it is cast and unboxed directly.
        forceBind = (Boolean) getDataParam(ParamKeys.FORCE_BIND);
        pageSource = getDataParam(ParamKeys.NEXT_DIALOG_NAME, "");
        Logger.d(TAG, "initData...force_bind:" + forceBind);
    }

    @Override
    public void onBackPressed() {
        // With forced binding, back skips the cancel notice and the stack clearing and runs only
        // the default back handling.
        if (!forceBind) {
            notifyCancelAndClose();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeButton4) {
            notifyCancelAndClose();
        } else if (v == nextButton) {
            Logger.d(TAG, "email...bind..call...next");
            requestBindCode();
        }
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams l = getWindow().getAttributes();
        l.width = -1;
        l.height = -1;
        l.gravity = Gravity.CENTER;
        getWindow().setAttributes(l);
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        EventTracker.track(activity, "g_email_bind_show");
        agreeCheckBox = (CheckBox) findView(R.id.cb_agree);
        closeButton4 = (ImageView) findView(R.id.img_close);
        closeButton4.setOnClickListener(this);

        // Relies on initData having set forceBind before the content is built.
        if (forceBind) {
            closeButton4.setVisibility(View.GONE);
        }

        nextButton = (FancyButton) findView(R.id.btn_next);
        // Next starts disabled, and the watcher enables it only while the trimmed input is
        // non-empty; the address format is not checked here.
        CommonUtils.setFancyButtonEnable(activity, nextButton, false);
        nextButton.setOnClickListener(this);

        emailInput = (EditText) findView(R.id.et_email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = emailInput.getText().toString().trim();
                CommonUtils.setFancyButtonEnable(activity, nextButton, !TextUtils.isEmpty(email));
            }
        });
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // The root is sized to the base layout width and height and centred.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_bind;
    }
}
