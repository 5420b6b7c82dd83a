/*
 * Shows an image code and makes the user type it back before the email code is sent. The expected
 * code and a result listener arrive through initData. initContent shows the code, lets a tap on
 * the code view fetch a replacement, and enables confirm only when exactly four characters are
 * typed. Confirm compares the trimmed input with the stored code and, on a match, passes it to the
 * listener and closes.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.verify.VerifyCodeResult;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

public class ImgVerityCodeDialog extends BaseDialog {

    private FancyButton confirmButton;
    private EditText imgCodeInput;
    private VerificationCodeView verifyCodeView;
    /**
     * Expected answer. It starts as the image_verify_code param and is replaced each time
     * requestImageVerifyCode succeeds, so only the most recently shown code is accepted.
     */
    private String imageCode;
    private IResultListener resultListener;


    protected LinearLayout backLayout;
    private Handler handler = new Handler();


    public ImgVerityCodeDialog(Activity context) {
        super(context);
    }

    /**
     * Same request as in EmailSendVerifyCodeDialog, but the result refreshes this dialog in place
     * instead of opening a new one. A failure or non-zero code keeps the old code as the expected
     * answer.
     */
    private void requestImageVerifyCode() {
        showProgress();
        HashMap<String, Object> hashMap = new HashMap<>();
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.EMAIL_SEND_IMAGE_VERIFY_CODE.getFullUrl(), hashMap, new ResultCallbackBase<VerifyCodeResult>(VerifyCodeResult.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                closeProgress();
                Logger.d("hgsdk.email.img.verify", "sendEmailVerifyCode.onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(activity, err, 0);
            }

            @Override
            public void onSuccess(VerifyCodeResult result, boolean isCache) {
                closeProgress();
                Logger.d("hgsdk.email.img.verify", "sendEmailVerifyCode.onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                if (result.getCode() == 0) {
                    imageCode = result.getVerifyCode();
                    verifyCodeView.setCode(imageCode);
                } else {
                    CommonUtils.showToast(activity, result.getMsg(), 0);
                }
            }
        });
    }

    @Override
    public void initData(Map<String, Object> map) {
        super.initData(map);
        imageCode = (String) getDataParam("image_verify_code");
        resultListener = (IResultListener) getDataParam("listener");

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == backLayout) {
            Logger.d("hgsdk.email.img.verify", "call...back");
            onToolBarBack();

        } else if (v == confirmButton) {
            String code = imgCodeInput.getText().toString().trim();
            UiTextUtils.hideKeyboard(activity, imgCodeInput.findFocus());
            // String.equals makes the match exact and case-sensitive: with imageCode "aB3x",
            // typing "ab3x" shows the error toast. The listener is called before the dialog
            // closes, and with a null listener a match does nothing.
            if (code.equals(imageCode)) {
                if (null != resultListener) {
                    resultListener.onRet(code);
                    onToolBarBack();
                }
            } else {
                CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, R.string.hg_str_email_imgcode_verify_error)), 0);
            }

        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

    }

    @Override
    protected void initContent(Map<String, Object> data) {
        verifyCodeView = (VerificationCodeView) findView(R.id.email_img_verify_code);
        // setCodeVisible is called only when a non-empty code came with the params.
        if (!TextUtils.isEmpty(imageCode)) {
            verifyCodeView.setCodeVisible(true);
            verifyCodeView.setCode(imageCode);
        }
        verifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImageVerifyCode();
            }
        });

        imgCodeInput = (EditText) findView(R.id.et_img_verCode);
        imgCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                // The length is counted before trimming: " 123" has four characters and enables
                // confirm, but confirm then compares "123".
                setConfirmEnabled(!TextUtils.isEmpty(code) && code.length() == 4);
            }
        });

        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        // Starts disabled because the input starts empty.
        setConfirmEnabled(false);

        backLayout = (LinearLayout) findView(R.id.img_email_verify_back);
        backLayout.setOnClickListener(this);

    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // The root is 100 pixels narrower than the BaseDialog layout width and is centred in the
        // full-screen window set in setContentView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutWidth() - 100, getLayoutHeight());
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    private void setConfirmEnabled(boolean enable) {
        CommonUtils.setFancyButtonEnable(activity, confirmButton, enable);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_email_img_verify_code;
    }
}
