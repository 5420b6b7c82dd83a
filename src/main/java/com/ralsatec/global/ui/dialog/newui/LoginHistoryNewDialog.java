/*
 * Shows the saved account history as a fullscreen dialog, where the user can log back in with one
 * account, delete entries, or open the normal login page to add an account. initData must set
 * isSwitchDialog before initContent reads it to pick the title and header layout, and initContent
 * then calls loadAccounts to fill the list. A tapped row goes to doLogin, which picks a login path
 * from the stored login type. Third-party results come back through the OnLoginListener methods,
 * which reset loggingIn and cancel the pending closeProgressTask. Deleting removes the entry from
 * the cached list and from historyUsers, then rebuilds the list view.
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.adapter.LoginHistoryAdapter;
import com.ralsatec.global.adapter.LoginHistoryPopAdapter;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.dialog.ProtocolTipDialog;
import com.ralsatec.global.login.CacheAutoLogin;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.ScrollListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnLoginListener so that ThirdController.loginThird and LoginFlow.thirdPartyLogin can
 * report results back to this dialog.
 */
public class LoginHistoryNewDialog extends BaseFullscreenDialog implements OnLoginListener {

    private LinearLayout currentLoginLayout;//当前登录布局
    private LinearLayout addAccountLayout;//添加帐号布局
    private View lineOne;//添加帐号上分割线
    private View lineTwo;//当前登录信息与历史账号列表分割线
    private ScrollListView historyListView;//历史账号列表
    private ImageView currentUserImg;//当前登录帐号浏览图
    private TextView currentUserName;//当前登录帐号
    private TextView currentUserId;//当前登录帐号uid
    private TextView titleText;//标题-选择账号
    private TextView manageText;//管理账号
    /**
     * Replaced as a whole by getLatestLoginUser with the list from CommonUtils.getHistoryUserList.
     * bindHistoryList sorts it in place and shows a copy that holds the same SdkUser objects.
     */
    private ArrayList<SdkUser> historyUsers = new ArrayList<>();//注册或登录过的账号数组
    private LoginHistoryAdapter adapter;
    private boolean autoLogin = false;
    /**
     * Set just before a login starts. loadAccounts checks it to schedule a delayed closeProgress,
     * and each login callback clears it.
     */
    private boolean loggingIn = false;//是否正在登录
    private boolean doNotCallback;//是否不执行回调
    /**
     * In switch mode the header shows the current account and the list leaves out the latest-login
     * user. Otherwise the header is hidden and every account is listed.
     */
    private boolean isSwitchDialog;//是否是切换帐号的UI
    /**
     * Flipped by toggleManageMode. Its effect reaches rows only through each SdkUser's
     * showDeleteImg flag.
     */
    private boolean isDeleteMode;//是否处于账号删除的状态

    public LoginHistoryNewDialog(Activity activity) {
        super(activity);
        // The login window is reported to analytics as soon as the dialog is built, before any
        // data or views are set up.
        DataAnalyzeUtils.showLoginWindow(this.activity);
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        // Both flags default to false when the key is missing from the data map.
        this.isSwitchDialog = getDataParam("key_switch_dialog", false);
        this.doNotCallback = getDataParam("key_do_not_callback", false);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initContent(Map<String, Object> data) {
        super.initContent(data);

        this.titleText = findViewById(R.id.txt_title);
        this.manageText = findViewById(R.id.txt_manage);
        this.manageText.setOnClickListener(this);

        setDisplayCloseEnabled(false);

        this.addAccountLayout = findViewById(R.id.history_add_account);
        this.currentLoginLayout = findViewById(R.id.history_current_login);
        this.lineOne = findViewById(R.id.history_line_one);
        this.lineTwo = findViewById(R.id.history_line_two);
        this.historyListView = findViewById(R.id.history_list_view);

        this.currentUserImg = findViewById(R.id.img_login_current);
        this.currentUserName = findViewById(R.id.txt_current_name);
        this.currentUserId = findViewById(R.id.txt_current_id);

        // This margin view is shown or hidden together with lineTwo, so it only takes space in
        // switch mode.
        View line_two = findViewById(R.id.history_add_account_margin);

        this.addAccountLayout.setOnClickListener(this);

        // Switch mode shows the current-account header with its separator and hides the
        // add-account top line. Choose mode does the opposite.
        if (this.isSwitchDialog) {
            this.titleText.setText(getString(R.string.hg_str_change_account));
            this.lineOne.setVisibility(View.GONE);
            this.lineTwo.setVisibility(View.VISIBLE);
            this.currentLoginLayout.setVisibility(View.VISIBLE);
            line_two.setVisibility(View.VISIBLE);
        } else {
            this.titleText.setText(getString(R.string.hg_sdk_login_history_choose_account));
            this.lineOne.setVisibility(View.VISIBLE);
            this.lineTwo.setVisibility(View.GONE);
            this.currentLoginLayout.setVisibility(View.GONE);
            line_two.setVisibility(View.GONE);
        }

        // Must run after the views above are bound, because it writes to the current-user views
        // and to historyListView.
        loadAccounts();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == addAccountLayout) {
            // Repeated taps inside the limiter's window are dropped without opening the login
            // page.
            if (RateLimiter.isLimited(RateLimiter.RateAction.HISTORY_OTHER)) {
                Logger.d("HistoryOther...is..in...invalid..time");
                return;
            }
            // Sets a global flag before the login page opens, so the page can tell it was reached
            // from this selection dialog.
            ConstantUtils.isAddAccountInSelectPage = true;
            CommonUtils.startLoginPage(activity, true, false);
        } else if (v == manageText) {
            toggleManageMode();
        }
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", "cancel");
        this.loggingIn = false;
        // Cancels a delayed close queued by loadAccounts, then closes the progress right away.
        handler.removeCallbacks(closeProgressTask);
        showToast(getString(R.string.hg_str_login_cancle));
        closeProgress();
    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String message) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", message);
        this.loggingIn = false;
        handler.removeCallbacks(closeProgressTask);
        showToast(message);
        closeProgress();
    }

    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
        // The progress is not closed here. LoginFlow.thirdPartyLogin carries on the login and
        // receives this dialog as its listener.
        this.loggingIn = false;
        handler.removeCallbacks(closeProgressTask);
        LoginFlow.thirdPartyLogin(activity, channel, result, this, false);
    }

    /**
     * 显示删除历史账号提示框
     */
    private void showDeleteDialog(final SdkUser user) {
        // The entry is removed only when the user confirms. Cancel just dismisses the tip dialog.
        new ProtocolTipDialog(activity).
                setTitleText(getString(R.string.hg_sdk_login_history_manage_account_tip_title)).
                showDivider().
                centerContent().
                setContent(getString(R.string.hg_str_delete_tip)).
                setCancelButton(getString(R.string.hg_str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                setConfirmButton(getString(R.string.hg_sdk_login_history_manage_account_tip_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (user != null) {
                            // The persisted cache is updated first, then the in-memory list, which
                            // also rebuilds the list view.
                            removeFromCache(user);
                            removeFromList(user);
                        }
                    }
                }).show();
    }

    /**
     * 显示当前登录帐号信息
     */
    private void updateCurrentUserView(SdkUser user) {
        // Does nothing outside switch mode, because the header is hidden there. The caller passes
        // only a non-null user.
        if (this.isSwitchDialog) {
            CommonUtils.setUserTypeName(activity, this.currentUserName, user);
            this.currentUserId.setText("UID：" + user.sdkUserId);
            CommonUtils.setUserTypeDrawable(this.currentUserImg, user.loginType);
        }
    }

    private void loadAccounts() {
        Logger.d("hgsdk.LoginHistoryNewDialog", "getAccountData");
        //获取所有SdkUser数据
        this.historyUsers.clear();
        // If no entry is flagged as the latest login, the header and list view are left as they
        // are and no adapter is set.
        SdkUser currentUser = getLatestLoginUser();
        if (currentUser != null) {
            updateCurrentUserView(currentUser);
            bindHistoryList(this.historyUsers);
        }
        ThirdController.onResume(this.activity);
        // If a login was running when the list was reloaded, the flag is cleared and the progress
        // closes after 1000 ms through closeProgressTask.
        if (this.loggingIn) {
            this.loggingIn = false;
            handler.postDelayed(closeProgressTask, 1000);
        }
    }

    //获取最新一个账号
    private SdkUser getLatestLoginUser() {
        // A null result is replaced by an empty list, so later code can use historyUsers without a
        // null check. The method returns the first entry flagged isLatestLoginUser, or null if
        // none is flagged.
        this.historyUsers = CommonUtils.getHistoryUserList(activity);
        if (this.historyUsers == null) {
            Logger.d("hgsdk", "removeSdkUserCache remove");
            this.historyUsers = new ArrayList<>();
            return null;
        }
        for (int i = 0; i < historyUsers.size(); i++) {
            final SdkUser sdkUser = historyUsers.get(i);
            if (sdkUser.isLatestLoginUser) {
                return sdkUser;
            }
        }
        return null;
    }

    /**
     * One shared Runnable instance, so handler.removeCallbacks can cancel exactly the close that
     * loadAccounts posted.
     */
    private final Runnable closeProgressTask = () -> closeProgress();

    /**
     * 删除掉指定账号
     */
    private void removeFromCache(SdkUser user) {
        Logger.d("hgsdk", "removeSdkUserCache suid:" + user.sdkUserId);
        // Reads a fresh list from the cache instead of using historyUsers. It removes the first
        // entry that matches both sdkUserId and loginType and writes the list back under
        // "loginSwitchAccount". If nothing matches, nothing is written.
        ArrayList<SdkUser> userArrayList = CommonUtils.getHistoryUserList(getActivity());
        if (userArrayList == null) {
            Logger.d("hgsdk", "removeSdkUserCache remove");
            return;
        }
        Logger.d("hgsdk", "removeSdkUserCache userArrayList size:" + userArrayList.size());

        for (int i = 0; i < userArrayList.size(); i++) {
            final SdkUser sdkUser = userArrayList.get(i);
            if (sdkUser.sdkUserId.equals(user.sdkUserId) && sdkUser.loginType == user.loginType) {
                Logger.d("hgsdk", "removeSdkUserCache return");
                userArrayList.remove(i);
                ObjectCache.getInstance(activity).writeObject("loginSwitchAccount", userArrayList);
                break;
            }
        }
    }

    private void setDeleteImgVisible(boolean visible) {
        // Because the adapter's list holds the same objects, setting the flag here changes what
        // the item-click handler sees for each row.
        if (historyUsers != null && !historyUsers.isEmpty()) {
            for (SdkUser user : historyUsers) {
                user.showDeleteImg = visible;
            }
        }
    }

    //显示历史账号列表
    private void bindHistoryList(final List<SdkUser> userList) {
        // Clears the list view and returns when there are no accounts.
        if (userList.isEmpty()) {
            adapter = null;
            historyListView.setAdapter(null);
            return;
        }

        // Sorts newest first, in place on the caller's list. For example, lastLoginTime values
        // 100, 300, 200 become 300, 200, 100.
        Collections.sort(userList, (o1, o2) -> Long.compare(o2.lastLoginTime, o1.lastLoginTime));

        // Works on a copy, so removing the current user in switch mode leaves historyUsers whole
        // for later deletes and rebinds.
        final List<SdkUser> copy = new ArrayList<>(userList);
        if (!copy.isEmpty() && this.isSwitchDialog) {
            SdkUser firstUser = null;
            for (SdkUser user : copy) {
                if (user.isLatestLoginUser) {
                    firstUser = user;
                    break;
                }
            }
            copy.remove(firstUser);
        }

        // A new adapter is created on every bind, so after a delete the rows are rebuilt from the
        // remaining users and keep their showDeleteImg flags.
        adapter = new LoginHistoryAdapter(activity, copy, isSwitchDialog);
        historyListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The adapter's own select callback also leads only to the delete confirmation, never to a
        // login.
        adapter.setUserSelectListener(new LoginHistoryPopAdapter.OnUserSelectListener() {
            @Override
            public void onUserSelected(SdkUser user) {
                if (user != null) {
                    showDeleteDialog(user);
                }
            }
        });

        // position indexes into copy, the same list the adapter shows, so it stays correct when
        // the current user was left out.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rapid repeat taps are dropped while the limiter reports this action as limited.
                if (RateLimiter.isLimited(RateLimiter.RateAction.HISTORY_LOGIN)) {
                    Logger.d("HistoryLogin...is..in...invalid..time");
                    return;
                }

                SdkUser user = copy.get(position);
                // In manage mode a tap asks to delete the account. Otherwise it starts a login
                // with it.
                if (user.showDeleteImg) {
                    showDeleteDialog(user);
                } else {
                    doLogin(user);
                }
            }
        });
    }

    //删除列表数据,并刷新
    private void removeFromList(SdkUser user) {
        Logger.d("hgsdk.LoginHistoryNewDialog", "remove");
        if (user == null) {
            return;
        }

        // Removes only the first entry that matches both sdkUserId and loginType, then rebinds,
        // which re-sorts and recreates the adapter.
        for (int i = 0; i < historyUsers.size(); i++) {
            final SdkUser sdkUser = historyUsers.get(i);
            if (sdkUser.sdkUserId.equals(user.sdkUserId) && sdkUser.loginType == user.loginType) {
                Logger.d("hgsdk", "remove");
                historyUsers.remove(i);
                break;
            }
        }

        bindHistoryList(historyUsers);
    }

    //切换管理模式
    private void toggleManageMode() {
        // The manage label switches to the finish text while deleting. The current-account header
        // is dimmed to half opacity only when it is visible, that is, in switch mode.
        if (this.isDeleteMode) {
            this.isDeleteMode = false;
            this.manageText.setText(getString(R.string.hg_sdk_login_history_manage_account));
            setDeleteImgVisible(false);
            if (currentLoginLayout.getVisibility() == View.VISIBLE)
                currentLoginLayout.setAlpha(1.0f);
        } else {
            this.isDeleteMode = true;
            this.manageText.setText(getString(R.string.hg_sdk_email_verify_finish));
            setDeleteImgVisible(true);
            if (currentLoginLayout.getVisibility() == View.VISIBLE)
                currentLoginLayout.setAlpha(0.5f);
        }

        // adapter is null when the list was empty or was never bound, so there is nothing to
        // refresh then.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    //按下每一项后的登录
    private void doLogin(SdkUser user) {
        // A missing user shows an invalid-account toast and falls back to the full login page.
        if (user == null) {
            Logger.d("hgsdk", "doLogin loginType:null");
            showToast(getString(ResUtils.id(activity, R.string.hg_str_login_account_invalid)));
            CommonUtils.startLoginPage(activity, true, false);
            return;
        }

        DataAnalyzeUtils.mCSessionPlus(activity, false);
        final int loginType = user.loginType;
        // Stores the chosen login type in a global so later login steps can read which way the
        // user picked.
        ConstantUtils.sClickedLoginType = loginType;//记录点击的登录方式
        Logger.d("hgsdk", "doLogin loginType:" + loginType);
        // May return null for an unknown type. Types that reach the end with null are only logged.
        final ThirdChannel thirdChannel = ThirdChannel.findLoginPlat(activity, loginType);
        // Token logins close the progress in their own callback and pass the result to
        // CacheAutoLogin with that channel's tag.
        if (thirdChannel == ThirdChannel.ACCOUNT_PSD_LOGIN) {
            loggingIn = true;
            showProgress();
            LoginUtil.loginByAccountToken(activity, user.loginName, user.accessToken, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    CacheAutoLogin.handleLoginResult(activity, data, thirdChannel.getTag(), true);
                }
            }, true);
            return;
        }
        if (thirdChannel == ThirdChannel.SUID_PSD_LOGIN) {
            loggingIn = true;
            showProgress();
            LoginUtil.loginBySuidToken(activity, user.sdkUserId, user.accessToken, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    CacheAutoLogin.handleLoginResult(activity, data, thirdChannel.getTag(), true);
                }
            }, true);
            return;
        }
        // Email is matched on the int value, not on the channel object, and logs in with the
        // stored emailToken.
        if (loginType == (ThirdChannel.EMAIL_LOGIN.getValueInt())) {
            loggingIn = true;
            showProgress();
            LoginUtil.loginEmailWithType(activity, null, 2, user.loginName, user.emailToken, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    CacheAutoLogin.handleLoginResult(activity, data, ThirdChannel.EMAIL_LOGIN.getTag(), true);
                }
            }, true);
            return;
        }

        // This channel always goes straight to the third-party login and never tries a stored
        // token.
        if (loginType == ThirdChannel.OPPO_LOGIN.getValueInt()) {
            showProgress();
            loggingIn = true;
            ThirdController.loginThird(activity, ThirdChannel.OPPO_LOGIN, this);
            return;
        }
        // A tourist login shows no progress and does not set loggingIn. It sends only the stored
        // suid.
        if (loginType == ThirdChannel.TOURIST.getValueInt()) {
            final String suid = user.sdkUserId;
            final Map<String, Object> params = new HashMap<>();
            params.put("suid", suid);
            AccountApi.getInstance().touristLogin(activity, params, this);
            return;
        }
        // For other channels the progress is shown first. If a stored token request was sent, that
        // request finishes the flow. Otherwise the interactive third-party login starts.
        if (thirdChannel != null) {

            showProgress();
            //如果第三方保存了AccessToken，无需再次获取，直接进行登录，但是需要判断第三方AccessToken是否合法有效
            //如果无效，则走对应第三方的登录流程

            if (tryThirdAutoLogin(user, thirdChannel)) return;
            //登录第三方
            loggingIn = true;
            ThirdController.loginThird(activity, thirdChannel, this);
        } else {
            Logger.d("hgsdk", "doLogin thirdChannel is null");
        }
    }

    /**
     * Returns false at once when no third-party token is stored, so the caller runs the
     * interactive login. Otherwise it sends the stored token fields to the THIRD_LOGIN endpoint
     * and returns true before any reply arrives. The "thirdAutoLogin" event is tracked even when
     * the token is empty.
     */
    private boolean tryThirdAutoLogin(final SdkUser user, final ThirdChannel channel) {
        DataAnalyzeUtils.track(activity, "thirdAutoLogin");
        final String thirdToken = user.thirdToken;
        final String openid = user.openid;
        final String extra = user.extra;
        final String loginName = user.loginName;

        if (UiTextUtils.isEmpty(thirdToken)) return false;
        DataAnalyzeUtils.chooseLoginType(activity, "0", channel.getTag(), "0");
        final com.ralsatec.global.domain.LoginResult loginResult = LoginFlow.buildLoginResult(channel.getValueInt(), thirdToken, openid, extra, loginName);
        final Map<String, Object> params = LoginFlow.buildThirdLoginParams(channel.getValueInt(), thirdToken, openid, extra);
        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), params, new ResultCallback<com.ralsatec.global.domain.LoginResult>() {
            @Override
            public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                return loginResult;
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                DataAnalyzeUtils.loginCheckCallBack(activity, "1", channel.getTag(), "0", "0", errMsg);
                // If the stored token is rejected, the flow falls back to the interactive
                // third-party login, with this dialog as listener and the progress shown again.
                loggingIn = true;
                showProgress();
                ThirdController.loginThird(activity, channel, LoginHistoryNewDialog.this);
            }

            @Override
            public void onSuccess(com.ralsatec.global.domain.LoginResult loginResult, boolean continueSdk) {
                finishThirdLogin(channel.getTag(), loginResult);
            }
        });
        return true;
    }

    private void finishThirdLogin(String channelTag, com.ralsatec.global.domain.LoginResult result) {
        // The progress closes before the protocol check, because that step may show its own UI.
        closeProgress();
        LoginFlow.checkProtocolThenLogin(getActivity(), channelTag, result, true);
    }

    /**
     * 界面布局文件.
     */
    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_login_history_new;
    }
}
