/*
 * Account-and-password login screen. initViews fills the two inputs from saved config, or else
 * from the first stored session. onClick checks that neither input is empty and passes both to
 * LoginUtil.loginByAccount. The callback reads the returned Intent's "state" extra to choose an
 * outcome. On success the result goes either to the listener supplied through initData or to
 * LoginNoUiManager, depending on CodeChecks.isTypeOne(fromPage), and the screen then goes back.
 * fromPage and loginListener are set in initData and read later in the click handler and the
 * callback.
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
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.login.LoginNoUiManager;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.storage.Session;
import com.ralsatec.global.storage.SessionStore;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.EditTextWithDel;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.List;
import java.util.Map;

public class AccountPsdLogin extends BaseFullscreenDialog {
    private EditTextWithDel usernameInput;
    private EditTextWithDel passwordInput;
    private FancyButton confirmButton;
    /**
     * Activity passed to the constructor; the login call and the prefill use it, while toasts use
     * the inherited activity field.
     */
    private Activity activity2;
    private int fromPage;
    private OnResultListener loginListener;
    /**
     * Hold the values read on the last confirm click; they are fields, not locals, so they stay
     * set after the click.
     */
    String account;
    String password;

    public AccountPsdLogin(Activity activity) {
        super(activity);
        this.activity2 = activity;
    }

    @Override
    public void initData(Map<String, Object> dataParams) {
        super.initData(dataParams);
        // Falls back to -1 when "from_page" is absent. It decides both the last argument of
        // loginByAccount and which route a successful result takes.
        this.fromPage = getDataParam("from_page", -1);
        // May be null; the success branch checks it before calling.
        this.loginListener = (OnResultListener) getDataParam("login_listener");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the confirm button starts a login; every other click goes only to super.
        if (v == confirmButton) {
            account = usernameInput.getText().toString();
            // An empty account stops here, before the password is read, so only the first missing
            // field is reported.
            if (TextUtils.isEmpty(account)) {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGIN_ACCOUNT_ENTER.getLocalizedMessage(activity));
                return;
            }
            password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGIN_PASSWORD_ENTER.getLocalizedMessage(activity));
                return;
            }

            //这里直接登陆后退出
            ConstantUtils.sdkAutoCallLogin = true;
            Logger.d("hgsdk", "onClick");
            // Progress is shown before the asynchronous call; the callback closes it first thing,
            // and again in the catch block.
            showProgress();
            LoginUtil.loginByAccount(activity2, account, password, new OnResultListener() {
                @Override
                public void onResult(Intent result) {
                    try {
                        closeProgress();
                        // A null result is treated as a generic login failure, and the screen
                        // stays open.
                        if (result == null) {
                            showDialogToast(ErrorCode2.LOGIN_FAILED.getLocalizedMessage(activity));
                            return;
                        }
                        // A missing "state" extra becomes -1, which falls through to the
                        // account/password error toast.
                        int state = result.getIntExtra("state", -1);
                        // States 0 and 3 both count as success; for example, state 3 with
                        // isTypeOne false calls noticeLoginResult(activity, 3, msg, false) and
                        // then goes back.
                        if (state == 0 || state == 3) {
                            if (CodeChecks.isTypeOne(fromPage)) {
                                if (loginListener != null)
                                    loginListener.onResult(result);
                            } else {
                                LoginNoUiManager.noticeLoginResult(activity, state, result.getStringExtra("msg"), false);
                            }
                            onToolBarBack();
                        } else if (state == -2) {
                            String msg = result.getStringExtra("msg");
                            showDialogToast(msg);
                        } else
                            showDialogToast(ErrorCode2.LOGIN_PASSWORD_ACCOUNT_ERROR.getLocalizedMessage(activity));
                    } catch (Exception e) {
                        // Any exception during handling is only printed, and the progress
                        // indicator is closed so the screen stays usable.
                        e.printStackTrace();
                        closeProgress();
                    }
                }
            }, CodeChecks.isTypeOne(fromPage));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_dialog_account_psd_login;
    }

    @Override
    protected void initViews(Map<String, Object> dataParams) {
        super.initViews(dataParams);
        confirmButton = (FancyButton) findViewById(R.id.btn_account_confirm);
        confirmButton.setOnClickListener(this);
        usernameInput = (EditTextWithDel) findViewById(R.id.et_account);
        // Account prefill order: the saved ACCOUNT_NAME config wins; otherwise the loginName of
        // the first session is used, if it is non-empty.
        String accountName = ConfigUtil.readConfigFromSharedPreferences(activity2, ParamKeys.ACCOUNT_NAME);
        if (!TextUtils.isEmpty(accountName)) {
            usernameInput.setText(accountName);
        } else {
            List<Session> sessions = SessionStore.loadSessions(activity2);
            if (sessions != null && sessions.size() > 0) {
                Session sess = sessions.get(0);
                if (sess != null && !TextUtils.isEmpty(sess.loginName)) {
                    usernameInput.setText(sess.loginName);
                }
            }
        }
        passwordInput = (EditTextWithDel) findViewById(R.id.et_account_psd);
        passwordInput.setTypeface(Typeface.DEFAULT);
        // The password uses the same two-step fallback, and the sessions are loaded again
        // independently of the account branch.
        String savedPassword = ConfigUtil.readConfigFromSharedPreferences(activity2, ParamKeys.ACCOUNT_PASSWORD);
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(savedPassword);
        } else {
            List<Session> sessions = SessionStore.loadSessions(activity2);
            if (sessions != null && sessions.size() > 0) {
                Session sess = sessions.get(0);
                if (sess != null && !TextUtils.isEmpty(sess.password)) {
                    passwordInput.setText(sess.password);
                }
            }
        }
        // The LOGIN rate limit is reset each time this screen builds its views.
        RateLimiter.resetLimit(RateLimiter.RateAction.LOGIN);
    }

}
