/*
 * Reminder shown when the cached login result carries an account cancellation, offering to switch
 * account or to continue with this one. initContent fills the tip text with the account id and the
 * formatted logout creation time, and keeps the continue button disabled until the checkbox is
 * ticked. Continuing calls the logout endpoint with the access token. When the server returns code
 * 0, the cancellation flag on the cached login result is cleared and the flow resumes according to
 * the source given in initData: saving the account, delivering the login result to the login
 * listener, email binding, or otherwise closing all dialogs.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AccountCancellatingTipDialog extends BaseDialog {
    private FancyButton cancelButton;
    private FancyButton confirmButton;
    /**
     * Receives string codes: "10" when the user chooses to switch account, and the type parameter
     * as text on every resume.
     */
    private IResultListener resultListener;
    private int dialogType;
    /**
     * Names the flow that opened this dialog and is compared with ParamKeys constants after a
     * successful continue. It defaults to an empty string, which matches none of the constants and
     * leads to closing all dialogs.
     */
    private String sourceType;
    /**
     * Passed on as NEXT_DIALOG_NAME to the save-account or email-bind dialog.
     */
    private String targetAccount;

    public AccountCancellatingTipDialog(Activity act) {
        super(act);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_acc_cancel_delting_tip;
    }

    @Override
    public void initData(Map<String, Object> initParams) {
        super.initData(initParams);
        sourceType = getDataParam(ParamKeys.NEXT_DIALOG_NAME, "");
        targetAccount = getDataParam(ParamKeys.NEXT_NEXT_DIALOG_NAME, "");
        resultListener = (IResultListener) getDataParam("updateTypeListener");
        // Defaults to -1 when absent, so onResume would then report "-1".
        dialogType = getDataParam("type", -1);
    }

    @Override
    protected void onInitFinished(Map<String, Object> initParams) {
        super.onInitFinished(initParams);
        // The size is fixed in dp and converted with dp2px, so the box keeps the same physical
        // size across screen densities.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp2px(389), dp2px(227));
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == cancelButton) {
            if (resultListener != null) {
                // "10" is reported before the history login page opens for choosing another
                // account.
                resultListener.onRet("10");
            }
            CommonUtils.startHistoryLoginPage(activity, false, true, false);
        } else if (v == confirmButton) {
            // Without a cached login result the tap does nothing, because the request needs its
            // access token.
            if (Global.getInstance().getLoginResult() != null) {
                showProgress();
                Map<String, Object> map = new HashMap<>();
                map.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
                map.put("type", 1);

                TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.ACTION_LOGOUT.getFullUrl(), map, new ResultCallback<Result>() {
                    @Override
                    public Result getResponseResultObject() {
                        return new Result();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        closeProgress();
                        CommonUtils.showToast(activity, errorMessage, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSuccess(Result result, boolean isTrackDataSaved) {
                        closeProgress();
                        // A response can reach onSuccess with a non-zero code; that case only
                        // shows the server message and leaves this dialog open.
                        if (result.getCode() == 0) {
                            LoginResult loginResult = Global.getInstance().getLoginResult();
                            if (loginResult != null) {
                                loginResult.setAccountCancellation(false); // always set false
                                DataAnalyzeUtils.buriedPoint(activity, "g_close_account_finish", "2", "1", "success");
                                Global.getInstance().setLoginResult(loginResult); // save the data
                                // Each known source resumes its own flow. The save-account and
                                // email-bind branches carry targetAccount forward as
                                // NEXT_DIALOG_NAME.
                                if (sourceType.equals(ParamKeys.SAVE_ACCOUNT_DIALOG)) {
                                    DialogStack.createAndShowDialog(
                                            activity,
                                            SaveAccountDialog.class,
                                            DialogStack.newParams()
                                                    .add("key_overlay", true)
                                                    .add("suid", loginResult.getSuid())
                                                    .add("accessToken", loginResult.getAccessToken())
                                                    .add(ParamKeys.NEXT_DIALOG_NAME, targetAccount),
                                            true
                                    );
                                } else if (sourceType.equals(ParamKeys.LOGIN_SUCCESS)) {
                                    // All dialogs are closed first. Then a result intent with
                                    // state 0, uid, token, login type and the first-login flag is
                                    // built, the user cache is updated and the login listener is
                                    // notified.
                                    DialogStack.removeAllAndFinish(activity);
                                    Intent intent = new Intent();
                                    intent.putExtra("state", 0);
                                    intent.putExtra("uid", loginResult.getSuid());
                                    intent.putExtra("token", loginResult.getAccessToken());
                                    intent.putExtra("userType", loginResult.getLoginType());
                                    intent.putExtra("firstLogin", loginResult.isFirstLogin());
                                    Global.getInstance().updateLoginUserCache();
                                    DataAnalyzeUtils.loginUserAccount(activity, "1", ThirdChannel.getLoginType(loginResult.getLoginType()), "0", "1", "success");
                                    Global.getInstance().noticeLoginResult(Global.getInstance().getLoginListener(), intent);
                                } else if (sourceType.equals(ParamKeys.BIND_EMAIL_DIALOG)) {
                                    DialogStack.showDialogWithData(
                                            activity,
                                            EmailBindDialog.class,
                                            DialogStack.newParams()
                                                    .add("key_overlay", true)
                                                    .add(ParamKeys.FORCE_BIND, true)
                                                    .add(ParamKeys.NEXT_DIALOG_NAME, targetAccount)
                                    );
                                } else {
                                    // An unknown or empty source only closes all dialogs.
                                    DialogStack.removeAllAndFinish(activity);
                                }
                            } else {
                                DialogStack.removeAllAndFinish(activity);
                            }
                        } else {
                            CommonUtils.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resultListener != null) {
            // This runs on every resume, not just the first one, so the listener can receive the
            // type more than once.
            resultListener.onRet(dialogType + "");
        }
    }

    @Override
    protected void initContent(Map<String, Object> initParams) {
        ((TextView) findView(R.id.txt_title)).setText(getString(R.string.hg_str_reminder));
        // Date reads the logout creation time as epoch milliseconds, and the result is formatted
        // in the device's default locale and time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(Global.getInstance().getLoginResult().getLogoutCreateTime()));
        TextView txtTip = (TextView) findView(R.id.txt_content_gravity_left_default);
        String hgStrAccountCancellatingTip = getString(R.string.hg_sdk_account_cancellating_tip);
        // The %uid and %time placeholders in the resource string are replaced with the account id
        // and the formatted time.
        txtTip.setText(hgStrAccountCancellatingTip
                .replaceAll("%uid", Global.getInstance().getLoginResult().getSuid())
                .replaceAll("%time", time));
        txtTip.setTextSize(12);
        CheckBox checkbox = (CheckBox) findView(R.id.check);
        checkbox.setVisibility(View.VISIBLE);
        // Ticking the checkbox enables the continue button and unticking disables it again; no
        // other control changes its state.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> CommonUtils.setFancyButtonEnable(activity, confirmButton, isChecked));
        checkbox.setTextSize(11);
        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        cancelButton.setText(getString(R.string.hg_str_change_account));// click negative will change account
        cancelButton.setOnClickListener(this);
        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setText(getString(R.string.hg_sdk_continue_login));
        // The button starts disabled, so the user has to tick the checkbox before continuing.
        CommonUtils.setFancyButtonEnable(activity, confirmButton, false);
        confirmButton.setOnClickListener(this);
    }
}
