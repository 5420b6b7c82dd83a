/*
 * Starts and replays SDK logins. startLogin runs on the main thread and drops calls with no
 * listener, calls made too soon after the previous one, and calls with an incomplete config. It
 * then records the start step and stores its arguments in static fields. For every type except 1
 * it waits for initialisation; it then dispatches on the numeric login type to a pre-token
 * shortcut, a page, a third-party launch, a dialog or one of two quick-login helpers. The
 * quick-login helpers read the latest saved user and call startLogin again with a more specific
 * type after clearing the login rate limit, and restartLogin replays the stored arguments. Other
 * helpers register the device once, look up saved users, validate a config and list the enabled
 * channels.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.Config;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.RateLimiter.RateAction;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.config.InitStateTracker.InitStep;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.InitManager;
import com.ralsatec.global.loginstep.LoginStep;
import com.ralsatec.global.loginstep.LoginStepRegistry;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.EmailBindDialog;
import com.ralsatec.global.ui.dialog.LoginQuicklyDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginHelper {
    private static final String logTag = "hgsdk.p";
    /**
     * Set together with the next four fields by storeLoginParams, and only after a call passes the
     * listener and rejection checks; restartLogin replays all five.
     */
    public static Config config;     //保留登录配置
    public static int loginType;
    public static int extraType;
    public static OnResultListener loginListener;
    public static String[] loginArgs;


    /**
     * 启动登录页
     *
     * @param context      上下文环境
     * @param config       配置参数
     * @param loginType    登录类型
     * @param extraType    登录扩展类型
     * @param listener     回调监听
     * @param loginStrArgs 登录参数
     */
    public static void startLogin(final Activity context, final Config config,
                                  final int loginType, final int extraType,
                                  final OnResultListener listener, final String... loginStrArgs) {

        // The body runs through CommonUtils.runOnMainThread. The activity null check sits inside
        // it but outside the try block below, so a failure there is not reported to the listener.
        CommonUtils.runOnMainThread(context, () -> {
            Preconditions.checkNotNull(context, "activity");
            DataAnalyzeUtils.cpClickLogin(context);
            // 补发session调用
            if (!CommonUtils.isRunLoginFirst() && !ConstantUtils.sdkAutoCallLogin) {
                DataAnalyzeUtils.mCSessionPlus(context, false);
            }

            if (Global.getInstance().isUseAgeVerify()) {
                Logger.d("request google age verify ..");
                GoogleUtil.startGoogleAgeSignal(context);
            }

            ConstantUtils.sdkAutoCallLogin = false;
            try {
                // A null listener returns before anything is stored, so restartLogin would still
                // replay the previous arguments.
                if (listener == null) {
                    EventTracker.trackNamed(context, "g_l_", "null__return", "a_r", "onLoginListener is null.");
                    Log.d(logTag, "onLoginListener is null ...return");
                    return;
                }

                // The rate limit is checked before the config; the quick-login paths reset the
                // limit before calling in again so the nested call is not rejected.
                if (isLoginRejected(config)) {
                    Log.d(logTag, "login PThe interval between two logins is less than 0.5s.");
                    EventTracker.trackNamed(context, "g_l_", "invalid__reject", "a_r", "Login too often.");
                    return;
                }
                   // restartLogin does nothing until this step has been recorded at least once.
                   LoginStepRegistry.getInstance().add(LoginStep.START_LOGIN);

                // Only type 1 registers the listener on Global here; the other types hand it over
                // through saveLoginContext.
                if (loginType == 1) Global.getInstance().setOnLoginListener(listener);

                storeLoginParams(config, loginType, extraType, listener, loginStrArgs);

                // 等待初始化
                if (!InitStateTracker.allReady() && loginType != 1) {
                    Logger.d("Not ready yet.");
                    EventTracker.trackNamed(context, "g_l_", "init__cancel", "a_r", "Not ready yet.");

                    if (InitStateTracker.isReady(InitStep.Start)) {
                        InitManager.initWithResult(context, listener);
                    }
                    return;
                }

                // Dispatch: 1 tries the pre-token shortcut, then page 0; 2 launches third-party
                // code 3 with extraType; 3 shows the quick dialog or page 0; 4 and 10 use the
                // quick-login helpers; 5 opens page 7 and 6 opens page 9; 7, 8 and 9 launch code
                // 15 with the string arguments; 11 launches code 17. Any other type stores its
                // params and does nothing more.
                if (loginType == 1) {
                    // 尝试pre登录
                    if (tryPreTokenLogin(context, listener)) {
                    } else {
                        // 普通登录
                        saveLoginContext(context, listener);
                        HgActivity.launchPage(context, 0);
                    }
                } else if (loginType == 2) {
                    saveLoginContext(context, listener);
                    // 快速登录
                    HgActivity.launchWithThird(context, 3, extraType);
                } else if (loginType == 3) {
                    // 2.弹出登录框
                    saveLoginContext(context, listener);
                    // A shown dialog ends the call; page 0 opens only when showQuickLoginDialog
                    // returns false.
                    if (showQuickLoginDialog(context)) return;
                    HgActivity.launchPage(context, 0);
                } else if (loginType == 4) {
                    //3.一键登录
                    saveLoginContext(context, listener);
                    quickLoginBasic(context, config, listener);
                } else if (loginType == 10) {
                    //4.自动登录
                    saveLoginContext(context, listener);
                    quickLoginAuto(context, config, listener);
                } else if (loginType == 5) {
                    saveLoginContext(context, listener);
                    HgActivity.launchPage(context, 7);
                } else if (loginType == 6) {
                    saveLoginContext(context, listener);
                    HgActivity.launchPage(context, 9);
                } else if (loginType == 8 || loginType == 9 || loginType == 7) {
                    saveLoginContext(context, listener);
                    HgActivity.launchWithThirdParams(context, 15, extraType, loginStrArgs);
                }else if (loginType == 11) {
                    saveLoginContext(context, listener);
                    HgActivity.launchWithThirdParams(context, 17, extraType, loginStrArgs);
                }
            } catch (Throwable e) {
                // Any throwable in the dispatch is tracked and reported to the listener with code
                // -1 and the exception message, which may be null.
                EventTracker.trackNamedError(context, "g_l_", "auto_fail", e);
                if (listener != null)
                    Global.getInstance().notifyResult(listener, -1, e.getMessage());
                Logger.e("startLogin Error:" + e.getMessage());
            }

        });
    }

    /**
     * Every branch except the pre-token shortcut calls this before opening UI, so the context and
     * listener held in ConstantUtils belong to the latest dispatched login.
     */
    private static void saveLoginContext(Activity context, OnResultListener listener) {
        ConstantUtils.sLoginContext = context;
        ConstantUtils.sOnLoginListener = listener;
        Global global = Global.getInstance();
        //发起登录，清除回调。
        global.resetForStartLogin(context, listener).setUnRegLoginResult(null);
    }

    public static void registerDevice(Context context) {
        try {

            // Returns at once if an earlier registration succeeded.
            int isRegistered = ConfigUtil.readConfigFromSharedPreferences(context, "register", 0);
            if (isRegistered == 1) {
                return;
            }

            HashMap<String, Object> hashMap = new HashMap<>();
            TrackDataBuilder.track(context, ApiEndpoint.DEVICE_REGISTER.getFullUrl(), hashMap,
                    new ResultCallback<Result>() {

                        @Override
                        public void onSuccess(Result result, boolean flag) {
                            // Only success writes the flag; a failure leaves it unset, so the next
                            // call posts the request again.
                            ConfigUtil.writeConfig2SharedPreferences(context, "register", 1);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                        }

                        @Override
                        public Result getResponseResultObject() {
                            return new Result();
                        }
                    });
        } catch (Throwable e) {
            // Exceptions thrown while building or sending the request are only printed.
            e.printStackTrace();
        }
    }


    /**
     * Used by type 10. With no latest user it falls back to a tourist login as type 2; password
     * and email users are replayed as type 11; any other known channel calls launchWithThird with
     * code 18; an unknown channel reports -2 without UI.
     */
    private static void quickLoginAuto(Activity context, Config config, OnResultListener listener) {
        SdkUser sdkUser = getLatestUser(context);
        if (sdkUser == null) {
            Log.d(logTag, "quickLogin...sdkUser is null");
            RateLimiter.resetLimit(RateAction.LOGIN);
            startLogin(context, config, 2, ThirdChannel.TOURIST.getValueInt(), listener);
        } else {
            // 有本地账号
            RateLimiter.resetLimit(RateAction.LOGIN);
            Log.d(logTag, "quickLogin...lgk:" + sdkUser.loginType);
            if (sdkUser.loginType == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
                Log.d(logTag, "quickLogin...if suid");
                // Type 11 leads to launchWithThirdParams code 17, with the id and password as the
                // string arguments.
                startLogin(context, config, 11, sdkUser.loginType, listener, sdkUser.sdkUserId, sdkUser.password);
            } else if (sdkUser.loginType == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
                Log.d(logTag, "startTouristLogin...if account");
                startLogin(context, config, 11, sdkUser.loginType, listener, sdkUser.loginName, sdkUser.password);
            }  else if (sdkUser.loginType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                Log.d(logTag, "startTouristLogin...if account");
                // "2" when no password is stored (null or empty), "1" otherwise; e.g. an email
                // user with a token but no password is replayed as "2", name, password, token,
                // "0".
                int type= TextUtils.isEmpty(sdkUser.password)?2:1;
                //邮箱快速登录
                startLogin(context, config, 11, sdkUser.loginType, listener, type + "", sdkUser.loginName,sdkUser.password,sdkUser.emailToken,"0");
            } else {
                ThirdChannel t = ThirdChannel.create(sdkUser.loginType);
                if (t != null) {
                    Log.d(logTag, "quickLogin...if " + t.name());
                    RateLimiter.resetLimit(RateAction.LOGIN);
                    // This branch opens UI directly instead of going through startLogin, so the
                    // stored params stay those of the type 10 call and no new START_LOGIN step is
                    // added.
                    saveLoginContext(context, listener);
                    // 1.直接三方登录
                    HgActivity.launchWithThird(context, 18, sdkUser.loginType);
                } else {
                    // 无本地账户
                    Log.d(logTag, "quickLogin...else");
                    Global.getInstance().noticeNoUiResult(-2, "");
                }
            }
        }
    }

    /**
     * The rate limit is checked first, then the config; both checks only log, and the caller
     * tracks the rejection and returns.
     */
    public static boolean isLoginRejected(Config config) {
        if (RateLimiter.isLimited(RateAction.LOGIN)) {
            // 登录限制
            Logger.e("invalid login time");
            return true;
        }
        if (!isConfigValid(config)) {
            Logger.e("invalid config");
            return true;
        }
        return false;
    }

    public static boolean isNotLoggedIn() {
        return Global.getInstance().getLoginResult() == null;
    }

    /**
     * The context must be an Activity, since it is cast for startLogin. The stored arguments are
     * replayed with the rate limit cleared so the replay is not rejected as too soon.
     */
    public static void restartLogin(Context context) {
        //重新登录
        if (LoginStepRegistry.getInstance().contains(LoginStep.START_LOGIN)) {
            Log.d(logTag, "reStartLogin:");
            RateLimiter.resetLimit(RateAction.LOGIN);
            startLogin((Activity) context, config, loginType, extraType, loginListener, loginArgs);
        }
    }

    private static void storeLoginParams(Config config_, int loginType_, int extraType_, OnResultListener listener_, String... loginStrArgs_) {

        config = config_;//保留登录配置
        loginType = loginType_;
        extraType = extraType_;
        loginListener = listener_;
        loginArgs = loginStrArgs_;

    }

    /**
     * Returns true whenever both a pre-token and a login result exist, whichever of the three
     * branches runs, so the caller skips page 0 in all of them; false means nothing was done.
     */
    private static boolean tryPreTokenLogin(Activity context, OnResultListener listener) {
        LoginResult lr = Global.getInstance().getLoginResult();
        if (Global.getInstance().hasPreToken() && lr != null) {
            Log.d(logTag, "pre...call");
            // Binding is forced only when the global setting requires it and the result's
            // mail-bind flag is 0.
            boolean forceEmail = Global.getInstance().isForceBindEmail() && lr.getMailBind() == 0;

            if (lr.isAccountCancellation()) {
                HgActivity.launchPage(context, 16);
            } else if (forceEmail) {
                // The dialog is told to continue to the login-success step once binding is done.
                DialogStack.showDialogWithData(context, EmailBindDialog.class, DialogStack.createParams().
                        add("key_overlay", true).add(ParamKeys.NEXT_DIALOG_NAME, ParamKeys.LOGIN_SUCCESS).
                        add(ParamKeys.FORCE_BIND, true));
            } else {
                Intent intent = new Intent();
                // State 0 plus the uid, token, login type and first-login flag form the result
                // passed to noticeLoginResult.
                intent.putExtra("state", 0);

                intent.putExtra("uid", lr.getSuid());
                intent.putExtra("token", lr.getAccessToken());
                intent.putExtra("userType", lr.getLoginType());
                intent.putExtra("firstLogin", lr.isFirstLogin());

                // 缓存登录的用户信息
                Global.getInstance().updateLoginUserCache();

                DataAnalyzeUtils.loginUserAccount(context, "1", ThirdChannel.getLoginType(lr.getLoginType()), "0", "1", "success");
                Global.getInstance().noticeLoginResult(listener, intent);
            }
            return true;
        }
        return false;
    }

    private static boolean showQuickLoginDialog(Activity context) {
        boolean show = false;
        boolean isLoginQuickly = Global.getInstance().isLoginQuickly();
        SdkUser sdkUser = getLatestUser(context);
        // Example: quick login is on and the latest user has type 5, so suType is 5, show stays
        // false, and the caller opens page 0 instead.
        int suType = sdkUser == null ? -1 : sdkUser.loginType;
        if (!isLoginQuickly) {
            suType = -1;
        }
        if (isLoginQuickly && suType == -1) {
            show = true;
        }
        // With quick login off, suType is forced to -1, so a_su is tracked as null even when a
        // saved user exists.
        EventTracker.trackNamed(context, "g_l_", "auto", "a_inited", InitStateTracker.isReady(InitStep.Config), "a_qk", isLoginQuickly, "a_su", suType == -1 ? null : suType, "a_show1", show);// g_l_auto
        if (show) {
            DialogStack.showDialog(context, LoginQuicklyDialog.class);
            return true;
        }
        return false;
    }

    /**
     * Like quickLoginAuto, but replays through type 9. For email it passes three arguments: the
     * type, the name, and the password or else the email token. An unknown channel reports -2.
     */
    private static void quickLoginBasic(Activity context, Config config, OnResultListener listener) {
        SdkUser sdkUser = getLatestUser(context);
        if (sdkUser == null) {
            Log.d(logTag, "quickLogin...sdkUser is null");
            RateLimiter.resetLimit(RateAction.LOGIN);
            //游客登录
            startLogin(context, config, 2, ThirdChannel.TOURIST.getValueInt(), listener);
        } else {
            // 有本地账号
            RateLimiter.resetLimit(RateAction.LOGIN);
            Log.d(logTag, "quickLogin...lgk:" + sdkUser.loginType);
            if (sdkUser.loginType == ThirdChannel.SUID_PSD_LOGIN.getValueInt()) {
                Log.d(logTag, "quickLogin...if suid");
                // Type 9 leads to launchWithThirdParams code 15 with these two string arguments.
                startLogin(context, config, 9, sdkUser.loginType, listener, sdkUser.sdkUserId, sdkUser.password);
            } else if (sdkUser.loginType == ThirdChannel.ACCOUNT_PSD_LOGIN.getValueInt()) {
                Log.d(logTag, "startTouristLogin...if account");
                startLogin(context, config, 9, sdkUser.loginType, listener, sdkUser.loginName, sdkUser.password);
            }else if (sdkUser.loginType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                Log.d(logTag, "startTouristLogin...if account");
                int type= TextUtils.isEmpty(sdkUser.password)?2:1;
                //邮箱快速登录
                startLogin(context, config, 9, sdkUser.loginType, listener, type + "", sdkUser.loginName,!TextUtils.isEmpty(sdkUser.password)?sdkUser.password:sdkUser.emailToken);
            } else {
                ThirdChannel t = ThirdChannel.create(sdkUser.loginType);
                if (t != null) {
                    Log.d(logTag, "quickLogin...if " + t.name());
                    RateLimiter.resetLimit(RateAction.LOGIN);
                    // Unlike quickLoginAuto, a known third-party channel goes back through
                    // startLogin as type 2, which then calls launchWithThird with code 3 and the
                    // channel as extraType.
                    startLogin(context, config, 2, sdkUser.loginType, listener);
                } else {
                    // 无本地账户
                    Log.d(logTag, "quickLogin...else");
                    Global.getInstance().noticeNoUiResult(-2, "");
                }
            }
        }
    }


    /**
     * Checks gameId, productCode and productKey in that order and stops at the first empty one, so
     * only that one is logged; a null config is rejected without a log.
     */
    public static boolean isConfigValid(Config config) {
        if (config == null) {
            return false;
        }
        if (UiTextUtils.isEmpty(config.getGameId())) {
            Logger.e("mConfig", "not config [gameId] param");
            return false;
        }
        if (UiTextUtils.isEmpty(config.getProductCode())) {
            Logger.e("mConfig", "not config [productCode] param");
            return false;
        }
        if (UiTextUtils.isEmpty(config.getProductKey())) {
            Logger.e("mConfig", "not config [productKey] param");
            return false;
        }
        return true;
    }

    /**
     * Returns the first history entry flagged as latest, or null when the list is null, empty or
     * has no flagged entry; if several are flagged, the earliest one in the list wins.
     */
    public static SdkUser getLatestUser(Context context) {
        ArrayList<SdkUser> list = CommonUtils.getHistoryUserList(context);
        if (list != null) {
            for (SdkUser u : list) {
                if (u.isLatestLoginUser) {
                    return u;
                }
            }
        }
        return null;
    }

    public static SdkUser getUserByLoginType(Context context, int type) {
        ArrayList<SdkUser> list = CommonUtils.getHistoryUserList(context);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Scans from the end, so among several users with the same login type the last one in the
        // list is returned.
        for (int i = list.size() - 1; i >= 0; i--) {
            SdkUser u = list.get(i);
            if (u.loginType == type) {
                return u;
            }
        }
        return null;
    }

    public static void saveLoginSuid(Context context, LoginResult result) {
        // The suid is saved under the current game id; result is dereferenced, so it must not be
        // null.
        ConfigUtil.saveLoginSuid(context, Global.getInstance().getGameId(), result.getSuid());
    }


    /**
     * Names are appended in this fixed order for each enabled flag and joined with commas. For
     * example, only Google and email enabled gives "google,email", and none enabled gives an empty
     * string.
     */
    public static String getLoginChannels() {
        final Global global = Global.getInstance();
        final ArrayList<String> channel = new ArrayList<>();
        if (global.isShowGp()) {
            channel.add("google");
        }
        if (global.isShowFb()) {
            channel.add("facebook");
        }
        if (global.isShowTwitter()) {
            channel.add("twitter");
        }
        if (global.isShowLine()) {
            channel.add("line");
        }
        if (global.isShowHmsLogin()) {
            channel.add("hms");
        }
        if (global.isShowOPPOLogin()) {
            channel.add("oppo");
        }
        if (global.isShowAccount()) {
            channel.add("account");
        }
        if (global.isShowQk()) {
            channel.add("tourist");
        }
        if (global.isShowGameWith()) {
            channel.add("gamewith");
        }
        if (global.isShowEmailLogin()) {//添加邮箱
            channel.add("email");
        }
        return TextUtils.join(",", channel);
    }


}
