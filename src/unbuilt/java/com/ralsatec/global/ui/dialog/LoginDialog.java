package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.bean.LoginMode;
import com.ralsatec.global.domain.HelpInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.CacheAutoLogin;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.login.InitManager;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.pc.PcModeChecker;
import com.ralsatec.global.adapter3.BaseListAdapter;
import com.ralsatec.global.adapter3.ItemViewHolder;
import com.ralsatec.global.reflect.AiHelpUtil;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.CustomHorizontalScrollView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;
import com.ralsatec.global.widget.roundview.RoundFrameLayout;
import com.ralsatec.global.widget.roundview.RoundLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.ralsatec.global.third.ThirdChannel.ACCOUNT_PSD_LOGIN;
import static com.ralsatec.global.third.ThirdChannel.EMAIL_LOGIN;
import static com.ralsatec.global.third.ThirdChannel.FB;
import static com.ralsatec.global.third.ThirdChannel.GAMEWITH;
import static com.ralsatec.global.third.ThirdChannel.GOOGLE;
import static com.ralsatec.global.third.ThirdChannel.HMS_LOGIN;
import static com.ralsatec.global.third.ThirdChannel.LINE;
import static com.ralsatec.global.third.ThirdChannel.OPPO_LOGIN;
import static com.ralsatec.global.third.ThirdChannel.PLAY_GAME;
import static com.ralsatec.global.third.ThirdChannel.SUID_PSD_LOGIN;
import static com.ralsatec.global.third.ThirdChannel.TOURIST;
import static com.ralsatec.global.third.ThirdChannel.TWITTER;
import static com.ralsatec.global.third.ThirdChannel.VKID;

/**
 * 登录窗
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener, OnLoginListener {
    /**
     * Field initializers run after the BaseDialog constructor returns, so these getString calls
     * rely on that constructor having set up the context.
     */
    private final String googleName = getString(R.string.hg_str_google);
    private final String playGameName = getString(R.string.hg_str_login_long_play_game);
    private final String facebookName = getString(R.string.hg_str_facebook);
    private final String twitterName = getString(R.string.hg_str_twitter);
    private final String lineName = getString(R.string.hg_str_line);
    private final String hmsName = getString(R.string.hg_str_hms);
    private final String oppoName = getString(R.string.hg_str_oppo);
    private final String accountName = getString(R.string.hg_str_account);
    private final String touristName = getString(R.string.hg_str_tourist);
    private final String gamewithName = getString(R.string.hg_str_gamewith);
    private final String emailName = getString(R.string.hg_str_email);
    private final String suidName = getString(R.string.hg_str_relation_suid_login);
    private final String vkidName = getString(R.string.hg_str_vkid);
    private LinearLayout loginListLayout;
    private LinearLayout progressLayout;
    private ImageView progressImage;
    private FancyButton continueButton;
    private Runnable loadingTimeoutTask;
    private boolean dialogBack;
    private Runnable windowTrackTask;
    private LinearLayout backLayout;
    private LinearLayout helpButton;
    private ImageView closeImage;
    private List<LoginMode> loginModes;
    private long lastClickTime = 0;
    private final AtomicBoolean closeEnabled = new AtomicBoolean(false);
    private boolean rectangleUi;

    // 是否正在等待第三方登录回调（用于 onResume 恢复）
    private boolean waitingForLogin = false;
    /** 加载中显示关闭按钮的延迟（毫秒） */
    private static final long LOADING_TIMEOUT_MS = 1500L;
    /** 进度动画持续时间（毫秒） */
    private static final long PROGRESS_ANIMATION_DURATION_MS = 2000L;

    public LoginDialog(Activity activity) {
        super(activity);
        // Read once per dialog, so a later config change does not switch an open dialog's layout.
        rectangleUi = SDKManager.getConfig().isEnableRectangleLoginUI();
        // 官方进入登录界面事件
        DataAnalyzeUtils.showLoginWindow(this.activity);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // 官方进入可灰度设置返回按钮事件
        DataAnalyzeUtils.track(activity, "g_l_view_init_data");
        // False when the param is absent; it also decides whether initContent shows the back
        // button.
        dialogBack = getDataParam("dialog_back", Boolean.FALSE);
    }

    @Override
    public void onBackPressed() {
        // Without dialog_back the back key never closes the dialog; it only asks the user to log
        // in.
        if (dialogBack) {
            closeDialog();
        } else {
            CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, R.string.hg_str_please_login_first)), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any click cancels the pending 20s window tracking.
        cancelWindowTrack();
        Object tag = v.getTag();
        if (tag instanceof LoginMode) {
            // 点击登录方式
            LoginMode mode = (LoginMode) tag;
            onLoginModeClicked(mode);
        } else if (v == helpButton) {
            AiHelpUtil.updateUserInfo(activity);
            boolean hasHelp = AiHelpUtil.showBotSupport();
            // Falls back to the SDK help dialog, shown as an overlay.
            if (!hasHelp) {
                // AiHelp 机器人客服未展示时，展示帮助界面
                DialogStack.showDialogWithData(activity, HelpSupportDialog.class, createParams().add("key_overlay", Boolean.TRUE));
            }
            DataAnalyzeUtils.clickLoginHelp(activity, hasHelp);
        } else if (v == backLayout) {
            // Counts as a login close only if the loading timeout enabled the close button;
            // getAndSet reports it once.
            if (closeEnabled.getAndSet(false)) {
                Global.getInstance().setIsLoginClose();
            }
            DialogStack.dismissTopAndShowNext(activity);
        } else if (v == continueButton) {
            // Retry after a failed init restarts the loading state and the request.
            loadLoginList();
        }
    }

    // 避免频繁点击
    private boolean isClickThrottled(long currentTime) {
        // Shared by every login mode. A blocked click does not move lastClickTime, so clicks at t,
        // t+2000 and t+3600 give pass, block, pass. The first click always passes because
        // lastClickTime starts at 0.
        if (currentTime - lastClickTime < 3500) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    // 发起第三方渠道登录，isLoginDialog 为 true 时显示进度条
    private void loginWithChannel(final ThirdChannel channel, int typeValue, boolean isLoginDialog) {
        if (isClickThrottled(System.currentTimeMillis())) {
            return;
        }
        ConstantUtils.sClickedLoginType = typeValue;
        // Email passes false, so no progress shows for it.
        if (isLoginDialog) {
            showProgress();
        }
        // VKID 登录不标记等待回调
        if (typeValue != ThirdChannel.VKID.getValueInt()) {
            waitingForLogin = true;
        }
        DataAnalyzeUtils.chooseLoginType(activity, "1", channel.getTag(), "0");
        ThirdController.loginThird(activity, channel, this);
    }

    // 根据登录方式的 type 发起对应渠道的登录
    private void onLoginModeClicked(LoginMode mode) {
        if (mode.getType() == ThirdChannel.GOOGLE.getValueInt()) {
            // 谷歌登录
            loginWithChannel(ThirdChannel.GOOGLE, ThirdChannel.GOOGLE.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.PLAY_GAME.getValueInt()) {
            // PlayGame登录
            loginWithChannel(ThirdChannel.PLAY_GAME, ThirdChannel.PLAY_GAME.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.VKID.getValueInt()) {
            // VKID登录
            loginWithChannel(ThirdChannel.VKID, ThirdChannel.VKID.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.FB.getValueInt()) {
            // Facebook登录
            loginWithChannel(ThirdChannel.FB, ThirdChannel.FB.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.TWITTER.getValueInt()) {
            // Twitter登录
            loginWithChannel(ThirdChannel.TWITTER, ThirdChannel.TWITTER.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.LINE.getValueInt()) {
            // Line登录
            loginWithChannel(ThirdChannel.LINE, ThirdChannel.LINE.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.HMS_LOGIN.getValueInt()) {
            // Hms登录
            loginWithChannel(ThirdChannel.HMS_LOGIN, ThirdChannel.HMS_LOGIN.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.OPPO_LOGIN.getValueInt()) {
            // OPPO登录
            loginWithChannel(ThirdChannel.OPPO_LOGIN, ThirdChannel.OPPO_LOGIN.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.GAMEWITH.getValueInt()) {
            // Gamewith登录
            loginWithChannel(ThirdChannel.GAMEWITH, ThirdChannel.GAMEWITH.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            // 邮箱登录
            loginWithChannel(ThirdChannel.EMAIL_LOGIN, ThirdChannel.EMAIL_LOGIN.getValueInt(), false);
        } else if (mode.getType() == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
            // 账号密码登录
            loginWithAccount();
        } else if (mode.getType() == ThirdChannel.TOURIST.getValueInt()) {
            // 游客登录
            loginWithChannel(ThirdChannel.TOURIST, ThirdChannel.TOURIST.getValueInt(), true);
        } else if (mode.getType() == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
            // Suid登录
            loginWithSuid();
        }
    }

    private void loginWithSuid() {
        if (isClickThrottled(System.currentTimeMillis())) return;
        ConstantUtils.sClickedLoginType = ThirdChannel.SUID_PSD_LOGIN.getValueInt();
        DataAnalyzeUtils.chooseLoginType(activity, "1", "SUID", "0");
        waitingForLogin = true;
        // 标记由 SDK 主动调用登录
        ConstantUtils.sdkAutoCallLogin = true;
        SDKManager.suidLogin(activity, true, new OnResultListener() {
            @Override
            public void onResult(Intent intent) {
                CacheAutoLogin.handleLoginResultForContext(activity, intent, ThirdChannel.SUID_PSD_LOGIN.getTag());
            }
        });
    }

    /**
     * 账号密码登录
     */
    private void loginWithAccount() {
        if (isClickThrottled(System.currentTimeMillis())) return;
        ConstantUtils.sClickedLoginType = ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt();
        DataAnalyzeUtils.chooseLoginType(activity, "1", "account", "0");
        waitingForLogin = true;
        // 标记由 SDK 主动调用登录
        ConstantUtils.sdkAutoCallLogin = true;
        SDKManager.accountPasswordLogin(activity, new OnResultListener() {
            @Override
            public void onResult(Intent intent) {
                CacheAutoLogin.handleLoginResultForContext(activity, intent, ThirdChannel.ACCOUNT_PSD_LOGIN.getTag());
            }
        });
    }

    private List<LoginMode> createLoginModes() {
        loginModes = new ArrayList<>();
        // 后台未开启游客按钮时，读取本地配置决定是否显示游客登录
        LoginMode guestLoginMode = new LoginMode(TOURIST.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_tourist), touristName,
            ResUtils.id(activity, R.drawable.hg_sdk_icon_tourist), getString(R.string.hg_str_login_long_guest), Color.parseColor("#33B39F"), Color.WHITE);
        boolean isShowGuestLogin = true;
        // A backend flag that is on always wins. Otherwise the stored "hgIsShowTourist" value
        // decides, and only 0 hides the guest; a missing value (-1) or 1 keeps it. The guest still
        // also needs isShowQk.
        int isShow = Global.getInstance().isShowTouristButton() ? 1 : -1;
        if (isShow == -1) {
            isShow = ConfigUtil.readConfigFromSharedPreferences(activity, "hgIsShowTourist", -1);
            Log.d("hgsdk", "spIsShow:" + isShow);
            isShowGuestLogin = !(isShow == 0);
        }
        LoginMode googleLoginMode = new LoginMode(GOOGLE.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_google), googleName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_google_rectangle), getString(R.string.hg_str_login_long_google), Color.WHITE, Color.BLACK);
        if (Global.getInstance().isShowGp() && GOOGLE.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(googleLoginMode);
        }
        String playGameTag = PcModeChecker.getInstance().getConfigKey();
        String playGamePcName;
        // An empty config key keeps the default PlayGame name; otherwise the key fills the "login
        // with" pattern.
        if (TextUtils.isEmpty(playGameTag)) {
            playGamePcName = playGameName;
        } else {
            playGamePcName = String.format(getString(R.string.hg_str_login_with), playGameTag);
        }
        LoginMode playGameLoginMode = new LoginMode(PLAY_GAME.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_play_game), playGamePcName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_play_game), playGamePcName, Color.WHITE, Color.BLACK);
        if (Global.getInstance().isShowPlayGame() && PLAY_GAME.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(playGameLoginMode);
        }
        LoginMode fbLoginMode = new LoginMode(FB.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_facebook), facebookName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_facebook), getString(R.string.hg_str_login_long_facebook), Color.parseColor("#3B5999"), Color.WHITE);
        if (Global.getInstance().isShowFb() && FB.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(fbLoginMode);
        }
        LoginMode twitterLoginMode = new LoginMode(TWITTER.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_twitter), twitterName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_twitter), getString(R.string.hg_str_login_long_twitter), Color.parseColor("#00ACED"), Color.WHITE);
        if (Global.getInstance().isShowTwitter() && TWITTER.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(twitterLoginMode);
        }
        LoginMode emailLoginMode = new LoginMode(EMAIL_LOGIN.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_email_login), emailName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_email_login), getString(R.string.hg_str_login_long_email), Color.parseColor("#5F69E5"), Color.WHITE);
        if (Global.getInstance().isShowEmailLogin()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(emailLoginMode);
        }
        LoginMode suidLoginMode = new LoginMode(SUID_PSD_LOGIN.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_suid), suidName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_suid), getString(R.string.hg_str_login_long_suid), Color.parseColor("#4BABEC"), Color.WHITE);
        if (Global.getInstance().isShowUname()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(suidLoginMode);
        }
        LoginMode lineLoginMode = new LoginMode(LINE.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_line), lineName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_line), getString(R.string.hg_str_login_long_line), Color.parseColor("#00B900"), Color.WHITE);
        if (Global.getInstance().isShowLine() && LINE.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(lineLoginMode);
        }
        LoginMode gamewithLoginMode = new LoginMode(GAMEWITH.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_gamewith), gamewithName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_gamewith), getString(R.string.hg_str_login_long_gamewith), Color.parseColor("#35B793"), Color.WHITE);
        if (Global.getInstance().isShowGameWith()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(gamewithLoginMode);
        }
        LoginMode hmsLoginMode = new LoginMode(HMS_LOGIN.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_login_hms), hmsName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_login_hms), getString(R.string.hg_str_login_long_hms), Color.parseColor("#DB0000"), Color.WHITE);
        if (Global.getInstance().isShowHmsLogin() && HMS_LOGIN.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(hmsLoginMode);
        }
        LoginMode oppoLoginMode = new LoginMode(OPPO_LOGIN.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_login_oppo), oppoName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_login_oppo_rectangle), getString(R.string.hg_str_login_long_oppo), Color.WHITE, Color.BLACK);
        if (Global.getInstance().isShowOPPOLogin() && OPPO_LOGIN.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(oppoLoginMode);
        }
        LoginMode accountLoginMode = new LoginMode(ACCOUNT_PSD_LOGIN.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_account), accountName, ResUtils.id(
            activity, R.drawable.hg_sdk_icon_account), getString(R.string.hg_str_login_long_account), Color.parseColor("#585C6A"), Color.WHITE);
        if (Global.getInstance().isShowAccount()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(accountLoginMode);
        }
        LoginMode vkidLoginMode = new LoginMode(VKID.getValueInt(), ResUtils.id(activity, R.drawable.hg_sdk_icon_vkid), vkidName, ResUtils.id(activity,
            R.drawable.hg_sdk_icon_vkid), getString(R.string.hg_str_login_long_vkid), Color.parseColor("#0077FF"), Color.WHITE);
        if (Global.getInstance().isShowVKID() && VKID.isSupport()) {
            addQuickLoginMode(isShowGuestLogin, guestLoginMode);
            loginModes.add(vkidLoginMode);
        }
        // Covers lists that never reached three before a later add. With three or fewer modes the
        // guest goes last. If it was already inserted, the size is at least five, so this cannot
        // duplicate it.
        if (loginModes.size() <= 3 && Global.getInstance().isShowQk() && isShowGuestLogin) {
            loginModes.add(guestLoginMode);
        }

        // The event name carries the count, e.g. g_l_view_l_size_5.
        DataAnalyzeUtils.track(activity, "g_l_view_l_size_" + loginModes.size()); // 打点登录列表总数
        return loginModes;
    }

    private void addQuickLoginMode(boolean isShowGuestLogin, LoginMode guestLoginMode) {
        // Inserts the guest mode when exactly three modes are listed, so it lands fourth. Once it
        // is in, the size is above three, so this path never adds it twice. Example: with Google,
        // Facebook and Twitter listed and Line about to be added, the guest goes fourth and Line
        // fifth.
        if (loginModes.size() == 3 && Global.getInstance().isShowQk() && isShowGuestLogin) {
            loginModes.add(guestLoginMode);
        }
    }

    // 请求初始化信息，成功后展示登录列表，失败时显示网络错误
    private void loadLoginList() {
        DataAnalyzeUtils.track(activity, "g_l_init_LoginList");
        showLoadingState();
        InitManager.initInternal(activity, new InitManager.InitCallback() {
            @Override
            public void onSuccess(HelpInfo result, boolean success) {
                // Stops the close button appearing after the list is already shown.
                if (loadingTimeoutTask != null) {
                    handler.removeCallbacks(loadingTimeoutTask);
                    loadingTimeoutTask = null;
                }
                EventTracker.track(activity, "g_l_getlogtype", new Object[]{"login_list", LoginHelper.getLoginChannels()});
                LoginHelper.registerDevice(activity);
                setupViews();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                EventTracker.trackNamed(activity, "g_l_getlogtype", "req_err", new Object[]{"req_err", message, "req_code", errorCode});
                showNetworkError();
            }
        });
    }

    private void showLoginList() {
        loginListLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        // Stops the endless loading rotation.
        progressImage.clearAnimation();
    }

    // 取消登录弹窗的追踪任务
    private void cancelWindowTrack() {
        if (windowTrackTask != null) {
            handler.removeCallbacks(windowTrackTask);
            windowTrackTask = null;
        }
    }

    // 初始化请求失败时，显示重试按钮
    private void showNetworkError() {
        loginListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // Stops the endless rotation before the network icon replaces the spinner.
        progressImage.clearAnimation();
        continueButton.setVisibility(View.VISIBLE);
        // showLoadingState puts the loading image back on retry.
        progressImage.setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_login_wifi));
    }

    // 网络连接请求进度动画
    private void showLoadingState() {
        loadingTimeoutTask = () -> {
            backLayout.setVisibility(View.VISIBLE);
            closeImage.setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_dialog_img_close));
            closeEnabled.compareAndSet(false, true);
        };
        // Only onSuccess cancels this, so after a failed init the close button still appears
        // 1500ms later.
        handler.postDelayed(loadingTimeoutTask, LOADING_TIMEOUT_MS);   // 1500ms后显示关闭按钮

        loginListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
        progressImage.setImageResource(ResUtils.id(activity, R.drawable.hg_sdk_login_loading));
        // Rotates from 360 to 0 degrees around its centre, so it turns counterclockwise, one turn
        // every 2000ms, until clearAnimation.
        Animation animation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(PROGRESS_ANIMATION_DURATION_MS);   // 动画持续时间
        animation.setRepeatCount(-1);   // 无限重复
        animation.setRepeatMode(Animation.RESTART);         // 重复模式：重新开始
        animation.setInterpolator(new LinearInterpolator());// 设置插值器，线性
        progressImage.startAnimation(animation);    // 开始动画
    }

    /**
     * PC 模式下且开启 PlayGame 登录时返回 true
     */
    private boolean canShowPlayGameLogin() {
        return PcModeChecker.getInstance().isPcMode() && Global.getInstance().isShowPlayGame();
    }

    private void fetchPlayGameInfo() {
        Logger.d("LoginDialog", "getPlayGameInfo.");
        ThirdController.loginThird(activity, ThirdChannel.PLAY_GAME, new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
                Logger.d("LoginDialog", "getPlayGameInfo success, start to query.");
                PcModeChecker.getInstance().setModeName(result.getOpenId());
                // The username becomes the config key that createLoginModes uses for the PlayGame
                // label.
                PcModeChecker.getInstance().setConfigKey(result.getUsername());
                PcModeChecker.getInstance().setConfigValue(result.getAccessToken());
                // Rebuilds the views so the PlayGame button uses the name just stored. Cancel and
                // failure leave the current list as it is.
                setupViews();
            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {

            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String error) {

            }
        });
    }

    private void setupViews() {
        // 官方进入初始化登录列表事件
        DataAnalyzeUtils.track(activity, "g_l_create_LoginList");
        // 显示登录列表
        showLoginList();
        // 设置帮助按钮
        helpButton = findView(R.id.img_help);
        // 设置帮助按钮点击事件
        helpButton.setOnClickListener(this);
        // 如果帮助中心不可用，强制隐藏帮助按钮
        if (!Global.getInstance().isShowHelpDialog()) {
            helpButton.setVisibility(View.GONE);
        }
        // 服务协议文字
        TextView protocolTextView = findView(R.id.txt_user_agreement);
        // 设置服务协议文字
        UiTextUtils.setLoginProtocolText(activity, protocolTextView);
        ImageView imageView = findViewById(R.id.img_logo);
        CommonUtils.setImageLogo(activity, imageView);

        FrameLayout frameScrollBar = findViewById(R.id.fl_scroll_bar);
        CustomHorizontalScrollView scrollView = findViewById(R.id.horizontal_scroll_login_way);
        TextView chooseLoginModeTextView = findViewById(R.id.tv_choose_login_mode);

        RecyclerView rv = findViewById(R.id.rv_login_mode);
        LinearLayout llLoginWay = findViewById(R.id.ll_login_way);
        if (!rectangleUi) {
            // Must run before the size check below, which reads the list built here.
            addLoginModeViews(llLoginWay);
            rv.setVisibility(View.GONE);
            chooseLoginModeTextView.setVisibility(View.VISIBLE);
            frameScrollBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            // Only more than four modes overflow the row, so only then does the scroll bar show;
            // INVISIBLE keeps its space.
            if (loginModes.size() > 4) {
                frameScrollBar.setVisibility(View.VISIBLE);
            } else {
                frameScrollBar.setVisibility(View.INVISIBLE);
            }
            ImageView imgScrollBar = findViewById(R.id.img_scroll_bar);
            ImageView backView = findViewById(R.id.backView);
            scrollView.setScrollListener((scrollX, scrollRange) -> {
                if (frameScrollBar.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams lpImgScrollBar = (FrameLayout.LayoutParams) imgScrollBar.getLayoutParams();
                    FrameLayout.LayoutParams lpBackView = (FrameLayout.LayoutParams) backView.getLayoutParams();
                    // 计算新的横向偏移量
                    int newScrollViewMargin = (lpBackView.width - lpImgScrollBar.width) * scrollX / scrollRange;
                    lpImgScrollBar.setMarginStart(newScrollViewMargin);
                    // 应用新的布局参数
                    imgScrollBar.setLayoutParams(lpImgScrollBar);
                }
            });
        } else {
            // Must run before the size checks below, which read the list built here.
            setupLoginRecycler(rv);
            RoundLinearLayout rll = findViewById(R.id.rll_login_list);
            rll.setPadding(0, CommonUtils.dp2px(activity, 5), 0, CommonUtils.dp2px(activity, 5));
            // In rectangle UI only the RecyclerView shows the modes; this undoes the VISIBLE set
            // by showLoginList.
            loginListLayout.setVisibility(View.GONE);
            if (isLandscape()) {
                if (!PcModeChecker.getInstance().isPcMode()) {
                    FrameLayout.LayoutParams layoutParams;
                    // Up to four modes get a fixed 325dp centred column. More get full width with
                    // 100dp margins on each side.
                    if (loginModes.size() <= 4) {
                        layoutParams = new FrameLayout.LayoutParams(CommonUtils.dp2px(activity, 325),
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER; // 居中
                    } else {
                        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin = CommonUtils.dp2px(activity, 100);
                        layoutParams.rightMargin = CommonUtils.dp2px(activity, 100);
                        layoutParams.gravity = Gravity.CENTER;
                    }
                    rv.setLayoutParams(layoutParams);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.topMargin = CommonUtils.dp2px(activity, 5);
                    layoutParams2.bottomMargin = CommonUtils.dp2px(activity, 5);
                    chooseLoginModeTextView.setLayoutParams(layoutParams2);
                }
            }
            findView(R.id.fl_login_parent).setMinimumHeight(CommonUtils.dp2px(activity,150));
            rv.setVisibility(View.VISIBLE);
            if (PcModeChecker.getInstance().isPcMode()) {
                // PC mode gives the list at least 250dp by 320dp.
                rv.setMinimumHeight(CommonUtils.dp2px(activity, 250));
                rv.setMinimumWidth(CommonUtils.dp2px(activity, 320));
            }
            chooseLoginModeTextView.setTextColor(Color.WHITE);
            protocolTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            protocolTextView.setTextColor(Color.WHITE);
            frameScrollBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * 添加登录按钮界面
     */
    private void addLoginModeViews(LinearLayout llLoginWay) {
        DataAnalyzeUtils.track(activity, "g_l_view_createUI");
        // Also reassigns the loginModes field, which setupViews reads after this call.
        List<LoginMode> loginModes = createLoginModes();
        for (LoginMode mode : loginModes) {
            // 创建新的TextView
            TextView textView = new TextView(activity);
            LinearLayout.LayoutParams layoutParams;
            // Up to four modes share the row equally by weight.
            if (loginModes.size() <= 4) {
                layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); // 宽度为0dp，占用剩余空间
            } else {
                layoutParams = new LinearLayout.LayoutParams(
                    (getLayoutWidth() - dp2px(50)) / 4, // 布局宽度减去50dp后四等分
                    ViewGroup.LayoutParams.WRAP_CONTENT); // 高度自适应内容
            }
            textView.setLayoutParams(layoutParams); // 设置布局参数
            // 设置图标
            Drawable drawable = activity.getResources().getDrawable(mode.getDrawableId());
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); // 设置drawable的大小
            textView.setCompoundDrawables(null, drawable, null, null); // 设置drawable在上方

            textView.setCompoundDrawablePadding(12);
            // 设置文本
            textView.setText(mode.getLoginName());

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            Typeface boldFont = Typeface.defaultFromStyle(Typeface.BOLD);
            textView.setTypeface(boldFont);
            textView.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_font_color_17)));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            // 设置单行显示
            textView.setSingleLine(true);
            // 添加TextView到父布局
            llLoginWay.addView(textView);

            // 设置点击事件
            textView.setOnClickListener(this);
            textView.setTag(mode);
        }
    }

    private void setupLoginRecycler(RecyclerView recyclerView) {
        // Also reassigns the loginModes field, which setupViews reads after this call.
        List<LoginMode> loginModes = createLoginModes();
        // 创建BaseListAdapter子类实例，并传入数据集loginModes
        BaseListAdapter<LoginMode> adapter = new BaseListAdapter<LoginMode>(activity, loginModes) {
            @Override
            public int getLayoutId(int viewType) {
                return ResourceHelper.getLayoutId(context, "hg_sdk_item_login_mode");
            }

            @Override
            public void bindItem(ItemViewHolder holder, int position, LoginMode item) {
                // 计算4dp的像素值
                float cornerRadiusInPixels = dp2px(4.0f);
                float[] outerRadii = {cornerRadiusInPixels, cornerRadiusInPixels,
                    cornerRadiusInPixels, cornerRadiusInPixels, cornerRadiusInPixels,
                    cornerRadiusInPixels, cornerRadiusInPixels, cornerRadiusInPixels};
                RoundRectShape roundRect = new RoundRectShape(outerRadii, null, null);
                ShapeDrawable shapeDrawable = new ShapeDrawable(roundRect);
                shapeDrawable.getPaint().setColor(Color.WHITE);
                // The shadow uses the mode's colour, a blur equal to the 4dp corner radius, and an
                // offset of 2px right and 10px down.
                shapeDrawable.getPaint().setShadowLayer(
                    cornerRadiusInPixels, // 模糊半径
                    2, // x 偏移量
                    10, // y 偏移量
                    item.getBgColor() /* 阴影颜色 */);
                holder.getView(ResourceHelper.getIdId(context, "ll_item")).setBackground(shapeDrawable);
                holder.getImageView(ResourceHelper.getIdId(context, "img")).setImageResource(item.getRectangleDrawableId());

                TextView textView = holder.getTextView(ResourceHelper.getIdId(context, "text"));
                textView.setTextColor(Color.BLACK);
                String name;
                // Short names whenever there are more than four modes in landscape; PC mode is not
                // checked here, unlike the column count.
                if (loginModes.size() > 4 && isLandscape()) {
                    name = item.getLoginName();
                } else {
                    name = item.getLongLoginName();
                }
                textView.setText(name);
            }
        };

        // 横屏、非PC模式且登录方式多于4个时显示两列，否则一列
        GridLayoutManager layoutManager = new GridLayoutManager(activity, (loginModes.size() > 4 && isLandscape() && !PcModeChecker.getInstance().isPcMode()) ? 2 : 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener((view, position) -> {
            // The position indexes the list built for this adapter.
            LoginMode item = loginModes.get(position);
            onLoginModeClicked(item);
        });

        // 设置适配器到RecyclerView
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", "cancel");
        waitingForLogin = false;
        // Drops the pending onResume close so it cannot run after this callback.
        handler.removeCallbacks(progressTimeoutTask);
        showToast(getString(R.string.hg_str_login_cancle));
        closeProgress();
    }

    /**
     * 第三方登录失败回调
     * @param channel 登录渠道
     * @param error 错误信息
     */
    @Override
    public void onLoginFailed(ThirdChannel channel, String error) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", error);
        waitingForLogin = false;
        // Drops the pending onResume close so it cannot run after this callback.
        handler.removeCallbacks(progressTimeoutTask);
        showToast(error);
        closeProgress();
    }

    /**
     * 第三方登录成功回调
     * @param channel 登录渠道
     * @param result 登录结果信息
     */
    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
        waitingForLogin = false;
        // The progress is left showing here; LoginFlow carries on with this dialog as its
        // listener.
        handler.removeCallbacks(progressTimeoutTask);
        LoginFlow.thirdPartyLogin(this.activity, channel, result, this, false);
    }

    private final Runnable progressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            closeProgress();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // 若正在等待登录回调，延迟1000ms后关闭进度条
        if (waitingForLogin) {
            waitingForLogin = false;
            handler.postDelayed(progressTimeoutTask, 1000L);
        }
    }

    /**
     * 当对话框完全停止时被调用
     */
    @Override
    protected void onStop() {
        super.onStop();
        cancelWindowTrack();
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // 官方运营进入登录界面事件
        DataAnalyzeUtils.track(activity, "g_l_view_end");
        // 设置一个20s定时任务
        windowTrackTask = () -> DataAnalyzeUtils.trackWindow(activity);
        // Tracks the window only if the user stays 20s without clicking; onClick and onStop cancel
        // it.
        handler.postDelayed(windowTrackTask, 20000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Global.getInstance().noticeLoginDialogShow(Boolean.FALSE);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_login;
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        DataAnalyzeUtils.track(activity, "g_l_view_init_view");
        // 查找视图
        loginListLayout = findViewById(R.id.login_list_layout);
        progressLayout = findViewById(R.id.login_progress_layout);
        progressImage = findViewById(R.id.login_progress_img);
        continueButton = findViewById(R.id.login_progress_continue);
        // 设置点击事件
        continueButton.setOnClickListener(this);
        // 返回按钮
        backLayout = findView(R.id.img_back);
        closeImage = findViewById(R.id.image_view_back);
        // 设置点击事件
        backLayout.setOnClickListener(this);
        if (dialogBack) backLayout.setVisibility(View.VISIBLE);

        // Without config the list waits for the init request. With config it shows at once, and if
        // the init request has not yet succeeded it is refreshed from cache without holding up the
        // list.
        if (!InitStateTracker.isReady(InitStateTracker.InitStep.Config)) {
            // 配置未加载，显示加载进度
            loadLoginList();
        } else {
            setupViews();
            if (!InitStateTracker.isReady(InitStateTracker.InitStep.Init_Req_Succ)) {
                // 配置已加载但初始化请求未成功，重新请求初始化信息
                InitManager.initFromCache(activity);
            }
        }

        // PC 模式下未获取到 PlayGame 信息时先获取
        if (canShowPlayGameLogin()) {
            String name = PcModeChecker.getInstance().getConfigKey();
            if (TextUtils.isEmpty(name)) {
                fetchPlayGameInfo();
            }
        }
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        int width = getLayoutWidth();
        View real = findView(R.id.layout_root);
        int height;
        if (rectangleUi) {
            // Rectangle UI: PC mode wraps both sides. Otherwise the width is full, the height full
            // in landscape and wrapped in portrait.
            int landscapeHeight = isLandscape() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            height = PcModeChecker.getInstance().isPcMode() ? ViewGroup.LayoutParams.WRAP_CONTENT : landscapeHeight;
            width = PcModeChecker.getInstance().isPcMode() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            View realRoot = findView(R.id.fl_real_root);
            // Dims the backdrop and squares the corners in rectangle UI.
            realRoot.setBackgroundColor(Color.BLACK);
            realRoot.setAlpha(0.7f);
            RoundFrameLayout roundFrameLayout = (RoundFrameLayout) real;
            roundFrameLayout.getDelegate().setCornerRadius(0);
        } else {
            // Example: a 400px layout height gives 430px after int truncation of 430.8.
            height = (int) (getLayoutHeight() * 1.077);
        }
        // In rectangle UI the values may be the MATCH_PARENT (-1) or WRAP_CONTENT (-2) constants,
        // e.g. g_l_view_w_h_-1_-2.
        DataAnalyzeUtils.track(activity, "g_l_view_w_h_" + width + "_" + height); // 打点登录弹窗宽高
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        real.setLayoutParams(layoutParams);
    }

    @Override
    public void setContentView(View view) {
        // 铺满窗口并居中
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The window is filled edge to edge so onInitFinished can size and centre layout_root
        // inside it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        // Paired with the FALSE notice in onDestroy.
        Global.getInstance().noticeLoginDialogShow(Boolean.TRUE);
    }
}
