/*
 * Drives binding, unbinding and email change-bind for the account center's login channels. Row
 * clicks wired in updateBindItemViews lead to loginWithChannel (bind) or to unbindChannel and
 * startEmailVerify, which set pendingAction and then open a sub-dialog or start a third-party
 * login with this dialog as the OnLoginListener. The login callbacks use pendingAction to choose
 * bindThirdAccount or unbindThirdAccount, and their request results close the progress and refresh
 * through reloadBindStatus or onAccountChanged. queryBindStatus updates the shared BindStatus
 * state and passes the result to subclasses through onBindStatusRefreshed. waitingForResult and
 * closeProgressTask close a progress that was left open when the user returns from an external
 * screen without a callback.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.PlatBindInfo;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.status.StatusCodes;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountCenterBaseDialog extends BaseFullscreenDialog implements OnLoginListener {


    /**
     * Set from each successful bind-status query; it stays the empty string until the first query
     * succeeds.
     */
    protected String mailChangeBind = "";

    /**
     * Tells which flow the next login callback belongs to. 0 means bind and 1 means unbind;
     * onLoginSucceed, onLoginCancel and onLoginFailed all branch on it.
     */
    private int pendingAction = 0;

    protected boolean resultReceived = false;

    /**
     * True while a progress is shown for an external login or a code send. onResume reads it to
     * schedule a delayed close, and every login callback clears it.
     */
    protected boolean waitingForResult = false;

    /**
     * A single shared instance, so that handler.removeCallbacks can cancel the delayed close
     * posted by onResume when a login callback arrives first.
     */
    protected Runnable closeProgressTask = () -> closeProgress();


    public AccountCenterBaseDialog(Activity activity) {
        super(activity);
    }

    /**
     * Starts the change-bind flow for a bound email. It sends a code with function type 10 to the
     * bound address, and on success opens the code dialog with this dialog as listener. It returns
     * silently when BindStatus has no email entry, and shows a toast when the address is empty.
     * Resetting pendingAction to 0 sends any login callback down the bind path.
     */
    private void startEmailVerify() {
        pendingAction = 0;
        final PlatBindInfo info = BindStatus.findPlatWithId(ThirdChannel.EMAIL_LOGIN.getValueInt());
        if (info == null) {
            return;
        }
        if (TextUtils.isEmpty(info.getNickName())) {
            showDialogToast("bind email is null");
            return;
        }
        // Set before the progress is shown, so that onResume can close it if the user leaves the
        // app and comes back before the send finishes.
        waitingForResult = true;
        showProgress();
        // The send attempt and its outcome are both reported to DataAnalyzeUtils with the same
        // action code and address.
        DataAnalyzeUtils.sendSmsCodeAction(activity, 21, info.getNickName());

        sendVerifyCode(info.getNickName(), 10, new IStatusListener() {
            @Override
            public void onFailed(String errMsg) {
                DataAnalyzeUtils.sendSmsCodeResult(activity, 21, info.getNickName(), false, errMsg);
                closeProgress();
                showDialogToast(errMsg);
            }

            @Override
            public void onSuccess() {
                DataAnalyzeUtils.sendSmsCodeResult(activity, 21, info.getNickName(), true, "");
                closeProgress();
                // The 10 passed on here is checked by showEmailCodeDialog through
                // StatusCodes.isCode10, which decides whether the change-bind listener is
                // attached.
                showEmailCodeDialog(info.getNickName(), 10, AccountCenterBaseDialog.this);
            }
        });
    }

    /**
     * Opens the SUID password dialog as an overlay. Its result callback reloads bind status so the
     * SUID row text matches the new password state.
     */
    private void openSuidPwdDialog() {
        DialogStack.showDialogWithData(activity, AccountCenterSUIDPwdDialog.class, createParams()
                .add("key_overlay", true)
                .add("call_back_listener", new OnResultListener() {
                    @Override
                    public void onResult(Intent data) {
                        reloadBindStatus();
                    }
                }));
    }

    @Override
    public void initData(Map<String, Object> map) {
        super.initData(map);
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        // Cancelling closeProgressTask before closing the progress stops a stale delayed close
        // from running later. During an unbind (pendingAction 1) a cancel only closes the
        // progress. During a bind it marks the row failed and saves bind result -1.
        waitingForResult = false;
        handler.removeCallbacks(closeProgressTask);
        closeProgress();
        if (0 == pendingAction) {
            showDialogToast(getString(R.string.hg_str_login_cancle));
            onThirdBindFailed(channel);
            Global.getInstance().saveBindResult(-1, null, channel.getValueInt());
        }
    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String message) {
        // The message is always shown. Only the bind path also marks the row failed and records
        // result -2 with that message.
        waitingForResult = false;
        handler.removeCallbacks(closeProgressTask);
        closeProgress();
        showDialogToast(message);
        if (0 == pendingAction) {
            onThirdBindFailed(channel);
            Global.getInstance().saveBindResult(-2, message, channel.getValueInt());
        }
    }

    @Override
    public void onLoginSucceed(final ThirdChannel channel, final LoginResult thirdRet) {
        // Reopens the progress if onResume's delayed close already hid it, because a bind or
        // unbind request follows. The session token comes from Global's login result and the
        // third-party credentials from thirdRet. Any other pendingAction value leaves the progress
        // open.
        waitingForResult = false;
        handler.removeCallbacks(closeProgressTask);
        if (progressDialog == null || !progressDialog.isShowing()) {
            showProgress();
        }
        if (0 == pendingAction) {
            bindThirdAccount(channel, Global.getInstance().getLoginResult().getAccessToken(), thirdRet);
        } else if (1 == pendingAction) {
            unbindThirdAccount(channel, Global.getInstance().getLoginResult().getAccessToken(), thirdRet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // One-shot check on return from an external login screen. The progress closes after 1000
        // ms unless a login callback removes closeProgressTask first.
        if (waitingForResult) {
            waitingForResult = false;
            handler.postDelayed(closeProgressTask, 1000);
        }
    }


    protected SdkUser getCurrentUser() {
        return LoginHelper.getLatestUser(activity);
    }

    /**
     * Re-queries with the current session token; the outcome arrives in onBindStatusRefreshed.
     */
    protected void reloadBindStatus() {
        String accessToken = Global.getInstance().getLoginResult().getAccessToken();
        queryBindStatus(accessToken);
    }


    /**
     * Linear scan of ThirdChannel values by numeric id. It returns null when nothing matches, and
     * the callers then skip the login call.
     */
    private ThirdChannel findChannelById(int id) {
        for (ThirdChannel channel : ThirdChannel.values()) {
            if (channel.getValueInt() == id) {
                return channel;
            }
        }
        return null;
    }


    /**
     * Bind flow for an unbound row. Email opens InputEmailDialog with func_type 2 and this dialog
     * as login listener, SUID opens the password dialog, and any other id starts a third-party
     * login after showing the progress.
     */
    private void loginWithChannel(int type) {
        pendingAction = 0;
        if (type == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            DialogStack.showDialogWithData(activity, InputEmailDialog.class,
                    createParams()
                            .add("key_overlay", true)
                            .add("func_type", 2)
                            .add("call_back_listener", (OnLoginListener) this));
        } else if (type == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            openSuidPwdDialog();
        } else {
            waitingForResult = true;
            showProgress();
            ThirdChannel thirdChannel = findChannelById(type);
            if (thirdChannel != null) {
                ThirdController.loginThird(getActivity(), thirdChannel, this);
            }
        }
    }

    private void unbindChannel(int type) {
        // Setting pendingAction to 1 makes a later onLoginSucceed call unbindThirdAccount. The id
        // -100 changes nothing beyond this flag.
        pendingAction = 1;
        if (type == -100) {
            // nothing to do for -100
        } else if (type == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            openSuidPwdDialog();
        } else if (type == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            PlatBindInfo info = BindStatus.findPlatWithId(ThirdChannel.EMAIL_LOGIN.getValueInt());
            if (info == null) {
                return;
            }
            if (TextUtils.isEmpty(info.getNickName())) {
                showDialogToast("bind email is null");
                return;
            }
            // Email is unbound through a code sent with function type 3; sendCodeThenShowDialog
            // closes this progress in either outcome.
            waitingForResult = true;
            showProgress();
            sendCodeThenShowDialog(info.getNickName(), 3, this);
        } else {
            waitingForResult = true;
            showProgress();
            ThirdChannel thirdChannel = findChannelById(type);
            if (thirdChannel != null) {
                // Unbinding needs fresh third-party credentials, so the user logs in to that
                // channel again. Its token and openId become cToken and cUid in the unbind
                // request.
                ThirdController.loginThird(getActivity(), thirdChannel, this);
            }
        }
    }

    /**
     * Fills one row. The name is the nickname, or the channel's localized login name when the
     * nickname is empty. The action text is chosen in order: a bound row that is the current login
     * shows current-login and is disabled; any other bound row shows unbind or already-bound
     * depending on isEnableUnbind, and email overrides this with change-bind; the SUID row
     * overrides with change-password. An unbound row shows bind-failed or go-to-bind.
     */
    protected void updateBindItemViews(final PlatBindInfo info, TextView tv_name, TextView tv_to_relation) {
        if (TextUtils.isEmpty(info.getNickName())) {
            ThirdChannel channel = ThirdChannel.findLoginPlat(activity, info.getPlatId());
            tv_name.setText(activity.getString(ResourceHelper.getStringId(activity, channel.getLoginName())));
        } else {
            tv_name.setText(info.getNickName());
        }
        if (info.isHasBind()) {
            SdkUser sdkUser = getCurrentUser();
            // Email is excluded, so the email row stays clickable for change-bind even when the
            // user signed in by email. Example: if loginType equals the SUID id, the row is
            // disabled here and then re-enabled by the SUID block below.
            boolean isCurrent = sdkUser != null && sdkUser.loginType == info.getPlatId()
                    && info.getPlatId() != ThirdChannel.EMAIL_LOGIN.getValueInt();
            if (isCurrent) {
                tv_to_relation.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_current_login")));
                tv_to_relation.setTextColor(activity.getResources().getColor(ResourceHelper.getColorId(activity, "hg_sdk_has_bind_text_color_v2")));
                setViewEnabled(tv_to_relation, false);
            } else {
                if (Global.getInstance().isEnableUnbind()) {
                    tv_to_relation.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_str_unbind")));
                } else {
                    tv_to_relation.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_has_binded")));
                }
                if (info.getPlatId() == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                    tv_to_relation.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_str_account_center_email_change_bind")));
                }
                tv_to_relation.setTextColor(activity.getResources().getColor(ResourceHelper.getColorId(activity, "hg_sdk_not_bind_text_color_v2")));
                setViewEnabled(tv_to_relation, true);
            }
            // Runs after the current-login branch, so a bound SUID row always ends up enabled with
            // the change-password text, even when SUID is the current login.
            if (info.getPlatId() == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
                if (info.isHasBind()) {
                    tv_to_relation.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_account_center_change_pwd")));
                } else {
                    tv_to_relation.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_account_center_set_pwd")));
                }
                setViewEnabled(tv_to_relation, true);
            }
        } else {
            // bindAction is set by the subclass after a failed bind, so the row keeps the
            // bind-failed text instead of go-to-bind.
            if (info.isBindAction()) {
                tv_to_relation.setText(ErrorCode2.BIND_FAILED.getLocalizedMessage(activity));
                tv_to_relation.setTextColor(activity.getResources().getColor(ResourceHelper.getColorId(activity, "hg_sdk_bind_failed_text_color")));
            } else {
                tv_to_relation.setText(getString(R.string.hg_sdk_go_to_bind));
                tv_to_relation.setTextColor(activity.getResources().getColor(ResourceHelper.getColorId(activity, "hg_sdk_not_bind_text_color_v2")));
            }
            setViewEnabled(tv_to_relation, true);
        }
        // Taps are throttled by RateLimiter under GO_BIND. The branch is chosen from info's state
        // when the tap happens, not when the row was drawn.
        tv_to_relation.setOnClickListener(v -> {
            if (RateLimiter.isLimited(RateLimiter.RateAction.GO_BIND)) {
                Logger.d("invalid email_login onclick time");
                return;
            }
            if (info.isHasBind()) {
                if (info.getPlatId() == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                    startEmailVerify();
                } else {
                    // With unbind disabled, tapping a bound non-email row does nothing, except the
                    // SUID row, which still opens the password dialog.
                    if (Global.getInstance().isEnableUnbind()) {
                        unbindChannel(info.getPlatId());
                    } else if (info.getPlatId() == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
                        openSuidPwdDialog();
                    }
                }
            } else {
                loginWithChannel(info.getPlatId());
            }
        });
    }

    /**
     * Opens InputEmailCodeDialog with the address, function type and listener. The change-bind
     * listener is added only when StatusCodes.isCode10 accepts the function type.
     */
    protected void showEmailCodeDialog(String email, int emailCodeFunc, OnLoginListener listener) {
        DialogStack.ParamBuilder<String, Object> builder = createParams()
                .add("key_overlay", true)
                .add("key_email", email)
                .add("func_type", emailCodeFunc)
                .add("call_back_listener", listener);
        if (StatusCodes.isCode10(emailCodeFunc)) {
            builder.add("change_bind_listener", new IResultListener() {
                @Override
                public void onRet(String emailString) {
                    Logger.d("emailString...callBack:" + emailString);
                    String[] mailArray = emailString.split("&&&");
                    String mailOld = mailArray[0];
                    String mailNew = mailArray[1];
                    String content = mailArray[2];
                    Global.getInstance().updateNewEmail(activity, mailOld, mailNew, content);
                    onAccountChanged();
                }
            });
        }
        DialogStack.showDialogWithData(activity, InputEmailCodeDialog.class, builder);
    }


    /**
     * Called after each successful query, once BindStatus and the SUID entry are updated.
     */
    protected abstract void onBindStatusRefreshed(BindStatus bindStatus, SdkUser sdkUser);

    /**
     * Called after a successful third-party bind and after an email change-bind.
     */
    protected abstract void onAccountChanged();

    /**
     * Posts the session token to the QUERY_BIND endpoint. A failure does nothing, so the rows keep
     * their previous state.
     */
    protected void queryBindStatus(String accessToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", accessToken);
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.QUERY_BIND.getFullUrl(), params, new ResultCallback<BindStatus>() {
            @Override
            public BindStatus getResponseResultObject() {
                return new BindStatus();
            }

            @Override
            public void onSuccess(BindStatus result, boolean repeatTv) {
                mailChangeBind = result.getMailChangeBind();
                SdkUser sdkUser = getCurrentUser();
                // Checks the shared BindStatus state after the response is parsed; the tourist
                // entry is hidden as soon as any platform is bound.
                if (BindStatus.existBoundPlat()) {
                    CommonUtils.setHideTourist();
                }
                // Must run before onBindStatusRefreshed so the redrawn SUID row reflects the
                // server's pwdStatus.
                updateSuidPwdStatus(result);
                onBindStatusRefreshed(result, sdkUser);
            }

            @Override
            public void onFailure(int code, String error) {
            }
        });
    }

    protected abstract void onThirdBindFailed(ThirdChannel channel);

    /**
     * Copies thirdRet's extra map into a JSON object. An entry that JSON rejects is skipped after
     * its stack trace is printed. The request carries the channel id, session token, third-party
     * token and openId. Success toasts and reloads bind status; failure toasts the server error.
     */
    private void unbindThirdAccount(final ThirdChannel channel, String accessToken, final LoginResult thirdRet) {
        JSONObject extra = new JSONObject();
        Map<String, Object> extraData = thirdRet.getExtra();
        for (Map.Entry<String, Object> entry : extraData.entrySet()) {
            try {
                extra.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("userType", channel.getValueInt());
        params.put("accessToken", accessToken);
        params.put("cToken", thirdRet.getAccessToken());
        params.put("cUid", thirdRet.getOpenId());
        params.put("extra", extra.toString());

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_UNBIND.getFullUrl(), params, new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
            @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                return new com.ralsatec.global.domain.LoginResult();
            }

            @Override
            public void onFailure(final int code, String error) {
                closeProgress();
                showDialogToast(error);
            }

            @Override
            public void onSuccess(com.ralsatec.global.domain.LoginResult result, boolean repeat) {
                closeProgress();
                showDialogToast(getString(R.string.hg_str_unbind_success));
                reloadBindStatus();
            }
        });
    }

    /**
     * Toggles enabled, clickable and focusable together so a disabled row neither takes taps nor
     * focus.
     */
    private void setViewEnabled(TextView view, boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
        view.setFocusable(enabled);
    }

    /**
     * Only sends the code; the caller manages the progress and the follow-up dialog.
     */
    protected void sendVerifyCode(String email, int funcType, IStatusListener listener) {
        AccountApi.getInstance().sendEmailVerifyCode(activity, email, funcType, listener);
    }

    /**
     * Closes the progress in both outcomes. On success it opens the code dialog with the same
     * address, function type and listener.
     */
    protected void sendCodeThenShowDialog(final String email, final int funcType, final OnLoginListener listener) {
        AccountApi.getInstance().sendEmailVerifyCode(activity, email, funcType, new IStatusListener() {
            @Override
            public void onFailed(String errMsg) {
                closeProgress();
                showDialogToast(errMsg);
            }

            @Override
            public void onSuccess() {
                closeProgress();
                showEmailCodeDialog(email, funcType, listener);
            }
        });
    }

    /**
     * Copies the server's pwdStatus onto the SUID entry in BindStatus. A value of 1 marks it bound
     * and sets the session's suid as its nickname. Any other value marks it unbound and leaves the
     * nickname alone. Nothing changes when the SUID channel or its entry is missing.
     */
    private void updateSuidPwdStatus(BindStatus bindStatus) {
        com.ralsatec.global.domain.LoginResult lastRet = Global.getInstance().getLoginResult();
        ThirdChannel pwdChannel = ThirdChannel.findLoginPlat(activity, ThirdChannel.SUID_PSD_LOGIN.getValueInt());
        if (pwdChannel != null) {
            PlatBindInfo pwdBind = BindStatus.findPlatWithId(pwdChannel.getValueInt());
            if (pwdBind != null) {
                if (bindStatus.getPwdStatus() == 1) {
                    pwdBind.setNickName(lastRet.suid);
                    pwdBind.setHasBind(true);
                } else {
                    pwdBind.setHasBind(false);
                }
            }
        }
    }

    /**
     * Builds the same request as the unbind path plus bindApiVersion v2 and sends it to
     * THIRD_BIND. Saved bind results use 0 for success, -1 for cancel and -2 for failure. On
     * failure the row is marked failed, the error is shown and -2 is recorded.
     */
    private void bindThirdAccount(final ThirdChannel channel, String accessToken, final LoginResult thirdRet) {
        JSONObject extra = new JSONObject();
        Map<String, Object> extraData = thirdRet.getExtra();
        for (Map.Entry<String, Object> entry : extraData.entrySet()) {
            try {
                extra.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("userType", channel.getValueInt());
        params.put("accessToken", accessToken);
        params.put("cToken", thirdRet.getAccessToken());
        params.put("cUid", thirdRet.getOpenId());
        params.put("extra", extra.toString());
        params.put("bindApiVersion", "v2");


        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_BIND.getFullUrl(), params, new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
            @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                return new com.ralsatec.global.domain.LoginResult();
            }

            @Override
            public void onFailure(final int code, String error) {
                Logger.d("bind third failed:" + error);
                closeProgress();
                onThirdBindFailed(channel);
                showDialogToast(error);
                Global.getInstance().saveBindResult(-2, error, channel.getValueInt());
            }

            @Override
            public void onSuccess(final com.ralsatec.global.domain.LoginResult loginData, final boolean repeat) {
                // On success the server's login result, linked to thirdRet, replaces the session
                // in Global together with the extra JSON. Then the progress closes, the game's
                // cached config and tourist state are cleared, result 0 is saved, the user cache
                // and clicked login type are updated, and onAccountChanged lets the subclass
                // refresh.
                CommonUtils.emailSpecial(activity, channel, loginData, thirdRet);
                loginData.setThirdLoginRet(thirdRet);
                Global.getInstance().updateLoginResult(loginData, extra.toString());
                closeProgress();
                ConfigUtil.clear(activity, Global.getInstance().getGameId());
                CommonUtils.setHideTourist();
                CommonUtils.removeTouristCacheAfterBind(activity, loginData.getSuid());
                Global.getInstance().saveBindResult(0, loginData.getMsg(), channel.getValueInt());
                Global.getInstance().updateLoginUserCache();
                ConstantUtils.sClickedLoginType = channel.getValueInt();
                showDialogToast(getString(R.string.hg_sdk_email_bind_success));
                onAccountChanged();
            }
        });
    }

}
