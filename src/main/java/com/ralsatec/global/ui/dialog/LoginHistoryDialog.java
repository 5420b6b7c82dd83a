/*
 * Shows the most recently used cached account and lets the user log in with it again, pick another
 * account from a dropdown, delete an account, add a new one or open help. initContent binds the
 * views and calls refreshData. refreshData calls loadAccountData, which loads the persisted
 * history into the static historyUsers list. sortAndShowUsers then orders that list, rebuilds the
 * adapter the popup uses and updates the header. doLogin picks a login path from the account's
 * loginType; third-party results come back through the OnLoginListener callbacks, which share the
 * loginPending flag and closeProgressTask with refreshData.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.adapter.LoginHistoryPopAdapter;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.CacheAutoLogin;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.reflect.AiHelpUtil;
import com.ralsatec.global.storage.DateFormatter;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Implements OnLoginListener so that ThirdController.loginThird can report third-party results
 * back to this dialog.
 */
public class LoginHistoryDialog extends BaseDialog implements OnLoginListener {
    protected FrameLayout itemRoot;
    protected LinearLayout helpLayout;
    protected ImageView accountIcon;
    protected TextView nameView;
    protected TextView timeView;
    protected TextView commonView;
    protected LinearLayout moreAccountLayout;
    protected FancyButton loginButton;
    protected LinearLayout addAccountLayout;
    /**
     * Set to true whenever doLogin or a failed auto-login starts a login with progress shown; each
     * OnLoginListener callback and refreshData clear it.
     */
    private boolean loginPending = false;
    /**
     * Static, so it is shared by every instance. findLatestLoginUser replaces it with the
     * persisted list, and sortAndShowUsers and removeUserAndRefresh reorder or shrink it in place.
     */
    static ArrayList<SdkUser> historyUsers = new ArrayList<>();
    /**
     * Rebuilt by each sortAndShowUsers call; createAccountPopup uses whichever instance is current
     * when the popup is opened.
     */
    private LoginHistoryPopAdapter userAdapter;
    private PopupWindow accountPopup = null;
    private SdkUser currentUser;
    /**
     * Kept in a field so the same Runnable can be posted with a delay and later cancelled with
     * handler.removeCallbacks.
     */
    private Runnable closeProgressTask = () -> closeProgress();

    public LoginHistoryDialog(Activity act) {
        super(act);
        DataAnalyzeUtils.showLoginWindow(activity);
    }

    /**
     * Deletes an account from persisted storage, not from the static list; removeUserAndRefresh
     * handles the in-memory copy. A match needs both sdkUserId and loginType, so the same id under
     * another login type is kept, and only the first match is removed.
     */
    private void removeHistoryUser(SdkUser sdkUser) {
        Logger.d("hgsdk", "removeSdkUserCache suid:" + sdkUser.sdkUserId);
        ArrayList<SdkUser> historyUsers = CommonUtils.getHistoryUserList(getActivity());
        if (historyUsers == null) {
            Logger.d("hgsdk", "removeSdkUserCache remove");
            return;
        }
        Logger.d("hgsdk", "removeSdkUserCache userArrayList size:" + historyUsers.size());
        for (int i = 0; i < historyUsers.size(); i++) {
            SdkUser sdkUser1 = historyUsers.get(i);
            if (sdkUser1.sdkUserId.equals(sdkUser.sdkUserId) && sdkUser1.loginType == sdkUser.loginType) {
                Logger.d("hgsdk", "removeSdkUserCache return");
                historyUsers.remove(i);
                // Storage is rewritten only when a match was found; with no stored list or no
                // match, nothing is written.
                ObjectCache.getInstance(activity).writeObject("loginSwitchAccount", historyUsers);
                return;
            }
        }
    }

    /**
     * Records the user as currentUser, which the login button and the delete logic read, and fills
     * the header row from it.
     */
    private void showCurrentUser(SdkUser sdkUser) {
        Logger.d("hgsdk.LoginHistoryDialog", "setCurSdkUser");
        this.currentUser = sdkUser;
        CommonUtils.setUserTypeName(activity, nameView, sdkUser);
        CommonUtils.setUserTypeDrawable(accountIcon, sdkUser.loginType);
        // INVISIBLE rather than GONE keeps the label's space, so the header layout does not shift
        // between accounts.
        commonView.setVisibility(sdkUser.isCommonUse ? View.VISIBLE : View.INVISIBLE);
        String time = DateFormatter.formatDate(activity, sdkUser.lastLoginTime);
        // When the formatted date is empty, the time label is left unchanged and may still show
        // the previous account's time.
        if (!TextUtils.isEmpty(time)) {
            timeView.setText(activity.getString(ResUtils.id(activity, R.string.hg_str_last_login)) + "：" + time);
        }
    }

    /**
     * Falls back to IndexDialog when no stored account is flagged isLatestLoginUser, even if other
     * accounts are stored.
     */
    private void loadAccountData() {
        Logger.d("hgsdk.LoginHistoryDialog", "getAccountData");
        historyUsers.clear();
        SdkUser mSdkUser = findLatestLoginUser();
        if (mSdkUser == null) {
            DialogStack.showDialogWithData(getActivity(), IndexDialog.class,
                    DialogStack.createParams().add("key_overlay", true));
            return;
        }
        showCurrentUser(mSdkUser);
        sortAndShowUsers(currentUser);


    }

    /**
     * Builds a new popup each time the more-accounts row is clicked, as wide as the header row.
     * With more than two accounts the height is fixed at 2.5 rows, e.g. a 120px row gives 300px,
     * so half a row shows below the last full one; otherwise it wraps its content.
     */
    private PopupWindow createAccountPopup() {
        Logger.d("hgsdk.LoginHistoryDialog", "getAccountPopupWindow");
        int windowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        if (historyUsers.size() > 2) {
            windowHeight = (int) (itemRoot.getMeasuredHeight() * 2.5);
        }
        accountPopup = new PopupWindow(itemRoot, itemRoot.getMeasuredWidth(), windowHeight, true) {
            public void showAsDropDownCompat(View anchor) {
                super.showAsDropDown(anchor);
            }
            @Override
            public void showAsDropDown(final View anchor) {
                // On API 24 and above the height is capped at the anchor's visible bottom edge in
                // screen coordinates. Example: bottom 800 with content measured at 900 gives a
                // height of 800; smaller content wraps and is checked again after layout.
                if (Build.VERSION.SDK_INT >= 24) {
                    final Rect visibleFrame = new Rect();
                    boolean gotFrame = anchor.getGlobalVisibleRect(visibleFrame);
                    if (gotFrame) {
                        final View contentView = getContentView();
                        final int measuredHeight = contentView.getMeasuredHeight();
                        if (measuredHeight >= visibleFrame.bottom) {
                            setHeight(visibleFrame.bottom);
                        } else {
                            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    final int measuredHeight = contentView.getHeight();
                                    // A height of 0 means the view has not been laid out yet, so
                                    // the listener stays attached; after the first real layout it
                                    // removes itself and clamps once.
                                    if (measuredHeight > 0) {
                                        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        if (measuredHeight >= visibleFrame.bottom) {
                                            setHeight(visibleFrame.bottom);
                                            update();
                                        }
                                    }
                                }
                            };
                            contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                        }
                    } else {
                        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
                // Calls the superclass method directly so that showing the popup does not re-enter
                // this override.
                showAsDropDownCompat(anchor);
            }
        };
        accountPopup.setClippingEnabled(true);
        accountPopup.setTouchable(true);
        accountPopup.setOutsideTouchable(true);
        // An empty bitmap drawable is set as the background because PopupWindow on older platforms
        // only dismisses on outside touches when a background is set.
        accountPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));

        View contentView = View.inflate(activity, ResUtils.id(activity, R.layout.hg_sdk_layout_login_history_popwindow), null);
        // Replaces itemRoot, which was passed to the constructor only as a placeholder content
        // view; the list is looked up in this inflated layout.
        accountPopup.setContentView(contentView);

        ListView listView = (ListView) contentView.findViewById((ResUtils.id(activity, R.id.listView)));
        // The popup is dismissed before acting. A null adapter item opens LoginDialog; any other
        // item becomes the current account through sortAndShowUsers.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SdkUser user = userAdapter.getItem(position);
            accountPopup.dismiss();
            if (user == null) {
                DialogStack.showDialogWithData(activity, LoginDialog.class,
                        createParams().add("key_overlay", true).
                                add("dialog_back", true));
                return;
            }
            sortAndShowUsers(user);
        });
        // Deletion runs only after the user confirms in DeleteTipDialog. Storage is updated first,
        // then the in-memory list, and the view is refreshed.
        userAdapter.setListener(deleteUser -> {
            DialogStack.showDialogWithData(activity, DeleteTipDialog.class, createParams().add("callback",
                    (DeleteTipDialog.OnConfirmListener) () -> {
                        if (currentUser != null && deleteUser != null) {
                            removeHistoryUser(deleteUser);
                            removeUserAndRefresh(deleteUser);
                        }
                    }));
        });
        listView.setAdapter(userAdapter);
        // Focusable, so back presses and outside touches reach the popup instead of the dialog.
        accountPopup.setFocusable(true);
        return accountPopup;
    }

    /**
     * Reloads the static list from storage each time. A missing list becomes an empty list so that
     * later size checks cannot fail, and the first entry flagged isLatestLoginUser is returned.
     */
    private SdkUser findLatestLoginUser() {
        historyUsers = CommonUtils.getHistoryUserList(activity);
        if (historyUsers == null) {
            Logger.d("hgsdk", "removeSdkUserCache remove");
            historyUsers = new ArrayList<>();
            return null;
        }
        for (int i = 0; i < historyUsers.size(); i++) {
            if (historyUsers.get(i).isLatestLoginUser) {
                return historyUsers.get(i);
            }
        }
        return null;
    }

    private void refreshData() {
        Logger.d("hgsdk.LoginHistoryDialog", "refreshData");
        loadAccountData();
        // ThirdController.onResume is called after the account data is reloaded.
        ThirdController.onResume(activity);

        // 如果正在等待登录结果，延迟关闭进度条
        if (loginPending) {
            loginPending = false;
            // The 1000 ms delay gives a pending result time to arrive; every login callback
            // cancels this task and closes the progress itself.
            handler.postDelayed(closeProgressTask, 1000);
        }
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
    }

    @Override
    public void onBackPressed() {
        // The superclass back handling runs first; the toast then reminds the user that logging in
        // is required.
        super.onBackPressed();
        CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, R.string.hg_str_please_login_first)), Toast.LENGTH_SHORT);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == moreAccountLayout) {
            // 更多账户点击事件
            if (historyUsers.size() >= 1) {
                accountPopup = createAccountPopup();
                // The negative y offset of one row height lifts the dropdown so it starts over the
                // header row.
                accountPopup.showAsDropDown(itemRoot, 0, -itemRoot.getMeasuredHeight());
            }
        } else if (view == loginButton) {
            // 登录按钮点击事件
            doLogin(currentUser);
        } else if (view == addAccountLayout) {
            DialogStack.showDialogWithData(getActivity(), IndexDialog.class,
                    DialogStack.createParams().add("key_overlay", true).
                            add("dialog_back", true));
        } else if (view == helpLayout) {
            // User info is pushed before the bot is opened; when the bot is unsupported,
            // HelpSupportDialog is shown instead, and the tracking call records which path was
            // taken.
            AiHelpUtil.updateUserInfo(activity);
            boolean supported = AiHelpUtil.showBotSupport();
            if (!supported) {
                DialogStack.showDialogWithData(activity, HelpSupportDialog.class,
                        createParams().add("key_overlay", true));
            }
            DataAnalyzeUtils.clickLoginHelp(activity, supported);
        }
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        // Reports the cancel with the channel tag, clears the pending state so the delayed close
        // does not fire later, and closes the progress immediately.
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", "cancel");
        loginPending = false;
        handler.removeCallbacks(closeProgressTask);
        showToast(getString(R.string.hg_str_login_cancle));
        closeProgress();
    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String error) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", error);
        loginPending = false;
        handler.removeCallbacks(closeProgressTask);
        showToast(error);
        closeProgress();
    }

    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
        // Progress is not closed here; LoginFlow.thirdPartyLogin continues the login with this
        // dialog as its listener.
        loginPending = false;
        handler.removeCallbacks(closeProgressTask);
        LoginFlow.thirdPartyLogin(activity, channel, result, this, false);
    }

    @Override
    public void setContentView(View view) {
        // Forces a full-screen, centered window whatever layout params the caller would otherwise
        // have used.
        setContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
    }

    /**
     * Does nothing while no account is shown. After removing the first entry that matches on id
     * and type, an empty list sends the user to IndexDialog. Otherwise, deleting the shown account
     * makes the first entry left from the previous sort (the most recent account) current; any
     * other deletion keeps the current account.
     */
    private void removeUserAndRefresh(SdkUser deleteUser) {
        Logger.d("hgsdk.LoginHistoryDialog", "remove");
        if (currentUser == null) {
            return;
        }
        for (int i = 0; i < historyUsers.size(); i++) {
            SdkUser sdkUser = historyUsers.get(i);
            if (sdkUser.sdkUserId.equals(deleteUser.sdkUserId) && sdkUser.loginType == deleteUser.loginType) {
                Logger.d("hgsdk", "remove");
                historyUsers.remove(i);
                break;
            }
        }
        if (historyUsers.size() == 0) {
            DialogStack.showDialogWithData(getActivity(), IndexDialog.class,
                    DialogStack.createParams().add("key_overlay", true));
            return;
        }
        if (deleteUser.sdkUserId.equals(currentUser.sdkUserId) && deleteUser.loginType == currentUser.loginType) {
            sortAndShowUsers(historyUsers.get(0));
        } else {
            sortAndShowUsers(currentUser);
        }
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        Logger.d("hgsdk.LoginHistoryDialog", "initView");
        // itemRoot must be bound before refreshData, because the popup is sized and anchored from
        // it.
        itemRoot = (FrameLayout) findViewById(R.id.item_root);

        helpLayout = (LinearLayout) findView(R.id.img_help);
        helpLayout.setOnClickListener(this);
        // The help entry is hidden when the global configuration disables the help dialog, but its
        // click listener is still set.
        if (!Global.getInstance().isShowHelpDialog()) {
            helpLayout.setVisibility(View.GONE);
        }
        accountIcon = (ImageView) findView(R.id.imgAcIcon);
        nameView = (TextView) findView(R.id.txtName);
        timeView = (TextView) findView(R.id.txtTime);
        commonView = (TextView) findView(R.id.txtCommon);
        moreAccountLayout = (LinearLayout) findView(R.id.layout_more_account);
        moreAccountLayout.setVisibility(View.VISIBLE);
        moreAccountLayout.setOnClickListener(this);

        loginButton = (FancyButton) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);

        addAccountLayout = (LinearLayout) findView(R.id.layout_add_new_account);
        addAccountLayout.setOnClickListener((this));

        ImageView imageView = (ImageView) findView(R.id.img_logo);
        CommonUtils.setImageLogo(activity, imageView);

        // Runs last because showCurrentUser writes into the views bound above.
        refreshData();
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // 设置LayoutParams
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(getLayoutWidth(), (int) (getLayoutHeight() * 1.077d));
        lp.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(lp);
    }


    /**
     * A null account shows an invalid-account toast and goes to IndexDialog. Account, SDK-user-id
     * and email types log in again with the stored credentials; their listeners close the progress
     * and pass the result to CacheAutoLogin. The OPPO type has its own branch ahead of the generic
     * third-party one, and an unknown type with no channel only logs, with no progress shown.
     */
    private void doLogin(SdkUser sdkUser) {
        if (sdkUser == null) {
            Logger.d("hgsdk", "doLogin loginType:null");
            showToast(getString(ResUtils.id(activity, R.string.hg_str_login_account_invalid)));
            DialogStack.showDialogWithData(getActivity(), IndexDialog.class,
                    DialogStack.createParams().add("key_overlay", true));
            return;
        }
        int loginType = sdkUser.loginType;
        Logger.d("hgsdk", "doLogin loginType:" + loginType);
        // Computed before the branches but only used in the generic third-party branch.
        ThirdChannel thirdChannel = ThirdChannel.create(loginType);
        if (loginType == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
            // 账号登录
            showProgress();
            loginPending = true;
            LoginUtil.loginByAccount(activity, sdkUser.loginName, sdkUser.password, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    CacheAutoLogin.handleLoginResultForContext(activity, data,
                            ThirdChannel.ACCOUNT_PSD_LOGIN.getTag());
                }
            }, true);
        } else if (loginType == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            // 密码登录
            showProgress();
            loginPending = true;
            LoginUtil.loginBySuidPassword(activity, sdkUser.sdkUserId, sdkUser.password, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    CacheAutoLogin.handleLoginResultForContext(activity, data,
                            ThirdChannel.SUID_PSD_LOGIN.getTag());
                }
            }, true);
        } else if (loginType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            // 邮箱登录
            showProgress();
            loginPending = true;
            LoginUtil.loginByEmailPassword(activity, sdkUser.loginName, sdkUser.password, new OnResultListener() {
                @Override
                public void onResult(Intent data) {
                    closeProgress();
                    CacheAutoLogin.handleLoginResultForContext(activity, data,
                            ThirdChannel.EMAIL_LOGIN.getTag());
                }
            });
        } else if (loginType == ThirdChannel.OPPO_LOGIN.getValueInt()) {
            // 类型11使用OPPO登录
            showProgress();
            loginPending = true;
            ThirdController.loginThird(activity, ThirdChannel.OPPO_LOGIN,
                    this);
        } else if (thirdChannel != null) {
            showProgress();
            // When a cached token starts an auto-login, loginPending stays false because the
            // result arrives through ResultCallback, not OnLoginListener.
            if (tryThirdAutoLogin(sdkUser, thirdChannel)) {
                // 有缓存的第三方token时直接自动登录
                return;
            }
            loginPending = true;
            ThirdController.loginThird(activity, thirdChannel, this);
        } else {
            Logger.d("hgsdk", "doLogin thirdChannel is null");
        }
    }

    /**
     * 排序展示账号
     */
    private void sortAndShowUsers(SdkUser user) {
        Logger.d("hgsdk.LoginHistoryDialog", "handleData");
        Collections.sort(historyUsers, (o1, o2) -> Long.compare(o2.lastLoginTime, o1.lastLoginTime));
        Logger.d("hgsdk.LoginHistoryDialog", "handleData sdkUsers.size：" + historyUsers.size());
        if (historyUsers.size() != 0) {
            historyUsers.get(0).isCommonUse = true;
        }
        // 挑选一个isCommonUse放在首位，其他按照时间重新排列
        ArrayList<SdkUser> resultList = new ArrayList<>();
        for (int i = 0; i < historyUsers.size(); i++) {
            if (user == null) {
                resultList.add(historyUsers.get(i));
                continue;
            }

            // 判断当前的账号是否是最常用账号
            if (historyUsers.get(i).toString().equals(user.toString())) {
                if (i == 0) {
                    user.isCommonUse = true;
                }
            }
            resultList.add(historyUsers.get(i));
        }
        if (resultList.size() != 0) {
            if (resultList.get(0).isCommonUse) {
                ArrayList<SdkUser> remainUsers = new ArrayList<>();
                for (SdkUser tempUser : resultList) {
                    if (!tempUser.isCommonUse) {
                        remainUsers.add(tempUser);
                    }
                }
                Collections.sort(remainUsers, new Comparator<SdkUser>() {
                    @Override
                    public int compare(SdkUser o1, SdkUser o2) {
                        return Long.compare(o2.lastLoginTime, o1.lastLoginTime);
                    }
                });
                remainUsers.add(0, resultList.get(0));
                resultList.clear();
                resultList.addAll(remainUsers);
            } else {
                Collections.sort(resultList, new Comparator<SdkUser>() {
                    @Override
                    public int compare(SdkUser o1, SdkUser o2) {
                        return Long.compare(o2.lastLoginTime, o1.lastLoginTime);
                    }
                });
            }
        }
        // A popup opened after this call shows the new order.
        userAdapter = new LoginHistoryPopAdapter(activity, resultList);
        if (user != null) {
            showCurrentUser(user);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_layout_login_history;
    }

    /**
     * 三方账号自动登录
     */
    private boolean tryThirdAutoLogin(SdkUser sdkUser, ThirdChannel thirdChannel) {
        DataAnalyzeUtils.track(activity, "thirdAutoLogin");
        String thirdToken = "";
        String openId = "";
        String extra = "";
        String accountName = "";
        ArrayList<SdkUser> historyUsers = CommonUtils.getHistoryUserList(activity);
        if (historyUsers != null) {
            int index = 0;
            for (int i = 0; i < historyUsers.size(); i++) {
                if (historyUsers.get(i).sdkUserId.equals(sdkUser.sdkUserId)) {
                    index = i;
                    break;
                }
            }
            SdkUser curUser = historyUsers.get(index);
            thirdToken = curUser.thirdToken;
            openId = curUser.openid;
            extra = curUser.extra;
            accountName = curUser.loginName;
        }

        if (UiTextUtils.isEmpty(thirdToken)) {
            return false;
        }
        DataAnalyzeUtils.chooseLoginType(activity, "0", thirdChannel.getTag(), "0");
        // The locally built result is what getResponseResultObject supplies to the request
        // callback.
        com.ralsatec.global.domain.LoginResult result = LoginFlow.buildLoginResult(thirdChannel.getValueInt(),
                thirdToken, openId, extra, accountName);
        TrackDataBuilder.track(getActivity(), UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(),
                LoginFlow.buildThirdLoginParams(thirdChannel.getValueInt(), thirdToken, openId, extra),
                new ResultCallback<com.ralsatec.global.domain.LoginResult>() {

                    @Override
                    public com.ralsatec.global.domain.LoginResult getResponseResultObject() {
                        return result;
                    }

                    @Override
                    public void onSuccess(com.ralsatec.global.domain.LoginResult responseResult, boolean isCache) {
                        finishThirdLogin(thirdChannel.getTag(), responseResult);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        DataAnalyzeUtils.loginCheckCallBack(activity, "1", thirdChannel.getTag(), "0",
                                "0", msg);
                        // If the token login fails, it falls back to the interactive channel
                        // login, with progress shown and the pending flag set so the delayed close
                        // and the callbacks behave as in doLogin.
                        loginPending = true;
                        showProgress();
                        ThirdController.loginThird(activity, thirdChannel, LoginHistoryDialog.this);
                    }
                });
        return true;
    }

    private void finishThirdLogin(String type, com.ralsatec.global.domain.LoginResult responseResult) {
        // Closes the progress that doLogin showed before LoginFlow runs its protocol check and
        // completes the login.
        closeProgress();
        LoginFlow.checkProtocolThenLogin(getActivity(), type, responseResult,
                true);
    }
}
