/*
 * Full-screen form that logs in with an account id and password. A tap on login is dropped while
 * the login rate limit applies, and each empty field shows its own toast. Otherwise the SDK login
 * flag is set, a spinner is shown and LoginUtil runs the request. The "state" extra of the result
 * Intent picks the outcome. Success is handed either to the caller's listener or to
 * LoginNoUiManager, chosen by CodeChecks.isTypeOne(fromPage), and the dialog then steps back.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.dialog.CodeChecks;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.login.LoginNoUiManager;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.widget.EditTextWithDel;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

/**
 * SUID密码登录弹窗
 */
public class SuidPsdLogin extends BaseFullscreenDialog {

    private EditTextWithDel idInput;
    private EditTextWithDel passwordInput;
    private FancyButton loginButton;

    private int fromPage;
    private OnResultListener loginListener;
    /**
     * The activity passed to the constructor. It is the context handed to the login call.
     */
    private Activity hostActivity;

    public SuidPsdLogin(Activity context) {
        super(context);
        hostActivity = context;
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // -1 when the caller gives no source page. The same value decides both the login call's
        // last argument and where success is reported.
        fromPage = getDataParam("from_page", -1);
        // May be null. It is only used when fromPage passes isTypeOne, and is null-checked there.
        loginListener = (OnResultListener) getDataParam("login_listener");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == loginButton) {
            // A tap during the rate limit is ignored without any message.
            if (RateLimiter.isLimited(RateLimiter.RateAction.LOGIN)) {
                return;
            }
            String suid = idInput.getText().toString();
            if (TextUtils.isEmpty(suid)) {
                CommonUtils.showCustomToast(activity, ErrorCode2.SUID_ENTER_ID.getLocalizedMessage(activity));
                return;
            }

            String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                CommonUtils.showCustomToast(activity, ErrorCode2.SUID_ENTER_PASSWORD.getLocalizedMessage(activity));
                return;
            }

            //设置开关使用sdk登录
            ConstantUtils.sdkAutoCallLogin = true;
            showProgress();
            LoginUtil.loginBySuidPassword(
                    hostActivity,
                    suid,
                    password,
                    new OnResultListener() {
                        @Override
                        public void onResult(Intent data) {
                            try {
                                closeProgress();
                                // A null Intent is reported as a generic login failure.
                                if (null == data) {
                                    showDialogToast(ErrorCode2.LOGIN_FAILED.getLocalizedMessage(activity));
                                    return;
                                }
                                // A missing "state" extra reads as -1 and falls into the
                                // wrong-account-or-password branch.
                                int state = data.getIntExtra("state", -1);
                                switch (state) {
                                    // -2 shows the error message returned by the server in the
                                    // "msg" extra.
                                    case -2:
                                        // 请求接口返回错误码
                                        String errorMsg = data.getStringExtra("msg");
                                        showDialogToast(errorMsg);
                                        break;
                                    // States 3 and 0 are both treated as success.
                                    case 3:
                                    case 0:
                                        // The same check is passed as the final argument of
                                        // loginBySuidPassword, so routing and request agree.
                                        if (CodeChecks.isTypeOne(fromPage)) {
                                            if (loginListener != null) {
                                                loginListener.onResult(data);
                                            }
                                        } else {
                                            LoginNoUiManager.noticeLoginResult(activity, state, data.getStringExtra("msg"), false);
                                        }
                                        // After success the dialog steps back on either route.
                                        onToolBarBack();
                                        break;
                                    case -1:
                                    default:
                                        showDialogToast(ErrorCode2.LOGIN_PASSWORD_ACCOUNT_ERROR.getLocalizedMessage(activity));
                                        break;
                                }
                            } catch (Exception ex) {
                                // Any error while handling the result is printed, and the spinner
                                // is closed so it does not stay on screen.
                                ex.printStackTrace();
                                closeProgress();
                            }
                        }

                    },
                    CodeChecks.isTypeOne(fromPage)
            );
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_suid_psd_login;
    }

    @Override
    protected void initContent(Map<String, Object> savedInstanceState) {
        super.initContent(savedInstanceState);

        idInput = (EditTextWithDel) findViewById(R.id.et_id);

        passwordInput = (EditTextWithDel) findViewById(R.id.et_psd);
        passwordInput.setTypeface(Typeface.DEFAULT);

        loginButton = (FancyButton) findViewById(R.id.btn_confirm);
        loginButton.setOnClickListener(this);
    }
}
