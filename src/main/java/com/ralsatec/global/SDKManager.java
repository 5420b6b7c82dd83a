/*
 * Exposes the SDK's public static entry points and hands each call to the helper that does the
 * work. Login variants all end in LoginHelper.startLogin with the shared config plus a mode and
 * channel number, while account, bind and pay screens open through HgActivity page codes. No-UI
 * account actions go through LoginNoUiManager and AccountApi. init fills the single static Config
 * through initConfiguration, and listeners and share data are parked on the Global singleton for
 * later pages and callbacks. Share permission requests loop through requestSharePermission,
 * onRequestPermissionsResult and retryRequestPermission, which share two static fields, so the
 * host must forward permission results, activity results and lifecycle events here.
 */
package com.ralsatec.global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.AccountSwitcher;
import com.ralsatec.global.cache.AppJumper;
import com.ralsatec.global.cache.ImageDownloader;
import com.ralsatec.global.cache.LanguageHelper;
import com.ralsatec.global.cache.LastPayTypePrefs;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.Preconditions;
import com.ralsatec.global.cache.ProtocolHelper;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.TopActivityHolder;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.bean.LogBean;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.deep.BSchemeHelper;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.deviceid.DeviceIdBridge;
import com.ralsatec.global.deviceid.DeviceIds;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.pc.PcModeChecker;
import com.ralsatec.global.login.AccountActions;
import com.ralsatec.global.login.InitManager;
import com.ralsatec.global.login.LoginNoUiManager;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.listener.IBridgeListener;
import com.ralsatec.global.listener.IDataEventListener;
import com.ralsatec.global.listener.IPermissionsPromptListener;
import com.ralsatec.global.listener.IProtocolListener;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.listener.ISkuDetailsListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.listener.LoginDlgShowListener;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.reflect.AptoideUtil;
import com.ralsatec.global.reflect.DiscordUtil;
import com.ralsatec.global.reflect.FBUtil;
import com.ralsatec.global.reflect.FirebaseUtil;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.reflect.HmsUtil;
import com.ralsatec.global.reflect.InstagramUtil;
import com.ralsatec.global.reflect.KaKaoUtil;
import com.ralsatec.global.reflect.LunoLoftUtil;
import com.ralsatec.global.reflect.MtsUtil;
import com.ralsatec.global.reflect.OPPOUtil;
import com.ralsatec.global.reflect.OneStoreUtil;
import com.ralsatec.global.reflect.RuStoreUtil;
import com.ralsatec.global.reflect.TapTapUtil;
import com.ralsatec.global.reflect.TikTokUtil;
import com.ralsatec.global.reflect.TwitterUtil;
import com.ralsatec.global.reflect.VivoUtil;
import com.ralsatec.global.storage.LogStore;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.newui.KFActivity;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.FullBuryUtil;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk对外暴露的API
 */
public final class SDKManager {
    /**
     * Tag for the rate-limit and early-exit logs in init and accountCancellation; the other logs
     * in this class pass their own literal tags.
     */
    private static final String LOG_TAG = "hgsdk.SDKManager";

    /**
     * The one Config instance for the whole SDK. initConfiguration copies the caller's values into
     * it instead of replacing it, so getConfig and every LoginHelper.startLogin call see the same
     * object, and a login made before init gets whatever state this object already holds.
     */
    private static final Config config = new Config();

    /**
     * 是否再次请求权限.
     */
    private static boolean retryPermission = false;

    /**
     * 请求对话框关闭回调监听.
     */
    private static IPermissionsPromptListener permissionPromptListener = null;

    /**
     * 分享到line渠道的请求码
     */
    public static final int LINE_REQUEST_CODE = 887569;

    /**
     * 分享到twitter渠道的请求码
     */
    public static final int TWITTER_REQUEST_CODE = 889143;

    /**
     * Reads the id from the Global singleton on every call rather than caching it, so it reflects
     * whatever Global holds at that moment.
     */
    public static String getProjectId() {
        Logger.d("hgsdk", "...getProjectId");
        return Global.getInstance().getProjectId();
    }

    /**
     * The version name, date, code and description are fixed literals, and getVersionDesc repeats
     * the name and date, so a version change has to update all four methods together.
     */
    public static String getVersionName() {
        return "5.0.0.28";
    }

    public static String getVersionDate() {
        return "20260915_1646";
    }

    public static int getVersionCode() {
        return 50028;
    }

    public static String getVersionDesc() {
        return "v5.0.0.28-20260915_1646";
    }

    /**
     * Returns the value DeviceIds has cached. getGAID, getGAIDNew and getGAIDLocal deliver their
     * results through a listener instead.
     */
    public static String getCacheGaid() {
        return DeviceIds.getCachedGaid();
    }

    /**
     * Looks up the device id directly for an Activity. The Context overload near the end of the
     * class also takes an IResultListener.
     */
    public static String getDeviceID(final Activity activity) {
        return DeviceUtils.getDeviceIdNow(activity);
    }

    @Deprecated
    public static void autoLogin(final Activity activity, OnResultListener listener) {
        // Login entry points differ only in the mode and channel numbers they pass to
        // LoginHelper.startLogin along with the shared config. This one passes mode 3 and channel
        // 0.
        Logger.d("auto startLogin");
        LoginHelper.startLogin(activity, config, 3, 0, listener);
    }

    public static void accountPasswordLogin(Activity activity, OnResultListener listener) {
        Logger.d("suidLogin startLogin");
        // Same route as autoLogin, but with mode 6.
        LoginHelper.startLogin(activity, config, 6, 0, listener);
    }

    public static void setAccountPassword(final Activity activity, String strDefault, OnResultListener onResultListener) {
        // A null activity throws from Preconditions before the try block, so that error reaches
        // the caller.
        Preconditions.checkNotNull(activity, "activity");
        try {
            // The config check's return value is not used here, so it can change the flow only by
            // throwing. Any exception from it or from LoginUtil.setPassword ends the call without
            // invoking onResultListener.
            LoginHelper.isConfigValid(config);
            LoginUtil.setPassword(activity, strDefault, onResultListener);
        } catch (Exception e) {
        }
    }

    @Deprecated
    public static void startJpVLogin(final Activity activity, OnResultListener listener) {
        Log.d("hgsdk", "startJpVLogin");
        Preconditions.checkNotNull(activity, "activity");
        // After the null check, this deprecated entry just runs quickLogin, so it gets the mode-4
        // login and its listener handling.
        quickLogin(activity, listener);
    }


    /**
     * 调用登录.
     */
    public static void quickLogin(final Activity activity, final OnResultListener listener) {
        Logger.d("auto startLogin");
        // Passes mode 4 with channel 0. startJpVLogin and startTouristLogin both end up here.
        LoginHelper.startLogin(activity, config, 4, 0, listener);
    }

    /**
     * 游客登录.
     */
    @Deprecated
    public static void startTouristLogin(final Activity activity, final OnResultListener listener) {
        Log.d("hgsdk", "startTouristLogin");
        Preconditions.checkNotNull(activity, "activity");
        quickLogin(activity, listener);
    }

    /**
     * 使用指定渠道类型登录
     *
     * @param activity
     * @param channelType
     * @param listener
     */
    public static void startLogin(final Activity activity, int channelType, final OnResultListener listener) {
        Logger.d("no ui startLogin");
        // The caller's channelType goes through as the second number, with mode 2. twitterLogin
        // and lineLogin feed ThirdChannel values into this method.
        LoginHelper.startLogin(activity, config, 2, channelType, listener);
    }

    /**
     * 支付.
     */
    public static void startPay(final Activity activity, final OrderInfo orderInfo, final OnResultListener listener) {
        // Every check runs inside the main-thread task, so when the caller is on another thread
        // the checks happen after this method has already returned.
        CommonUtils.runOnMainThread(activity, () -> {
            Preconditions.checkNotNull(activity, "activity");

            // The order is fixed: rate limit first, which answers -1, then the pay-call analytics
            // record, then the config check, and only then the login check. Any exception inside,
            // including a failing config check, ends the task without a callback.
            try {
                if (RateLimiter.isLimited(RateLimiter.RateAction.PAY)) {
                    AccountActions.sendResult(listener, -1, ErrorCode2.PAY_TOO_OFTEN.describe());
                    return;
                }

                DataAnalyzeUtils.callPayMethod(activity, null, orderInfo);
                LoginHelper.isConfigValid(config);
                Global global = Global.getInstance();
                // When nobody is logged in, the -2 result and its analytics record are sent only
                // if a listener exists. With a null listener nothing further happens.
                if (!global.isLogin()) {
                    if (listener != null) {
                        AccountActions.sendResult(listener, -2, ErrorCode2.PAY_NEED_LOGIN.describe());
                        DataAnalyzeUtils.cpPayResult(activity, null, orderInfo, null, "0", "need login");
                    }
                } else {
                    DataAnalyzeUtils.clientGetOrderInfo(activity, null, orderInfo, "1", "success");
                    // The listener is stored on Global rather than handed to the page. A later
                    // startPay that reaches this branch overwrites it. The order is then launched
                    // on page code 2.
                    global.setOnPayListener(listener);
                    global.setApplicationContext(activity.getApplicationContext());
                    HgActivity.launchPageWithData(activity, 2, orderInfo);
                }
            } catch (Exception e) {
            }
        });
    }

    @Deprecated
    public static void loginOut(final Activity activity) {
        // The deprecated loginOut and the newer logout record different event names and call
        // different Global methods.
        DataAnalyzeUtils.track(activity, "user_login_out");
        Global.getInstance().loginOut(activity);
    }

    public static void logout(final Activity activity) {
        DataAnalyzeUtils.track(activity, "user_close_account");
        Global.getInstance().logout(activity);
    }

    /**
     * 切换账号.
     */
    @Deprecated
    public static void switchAccount(final Activity activity) {
        Preconditions.checkNotNull(activity, "activity");
        Logger.d("old..switchAccount");
        // Relies on setLoginListener having stored a listener in ConstantUtils. Without one, the
        // switch is refused and only an error is logged.
        OnResultListener listener = ConstantUtils.sOnLoginListener;
        if (listener == null) {
            Logger.e("LoginListener is null, return");
            return;
        }
        // Uses mode 1 with channel 0. The two newer overloads pass mode 3 with the caller's
        // listener, or mode 2 with the caller's login channel.
        AccountSwitcher.switchAccount(activity, 1, 0, listener);
    }

    public static void switchAccount(final Activity activity, OnResultListener onResultListener) {
        Preconditions.checkNotNull(activity, "activity");
        Logger.d("new..switch");
        // The listener comes from the caller here, so this overload does not depend on
        // setLoginListener.
        AccountSwitcher.switchAccount(activity, 3, 0, onResultListener);
    }

    public static void switchAccount(final Activity activity, int loginChannel, OnResultListener onResultListener) {
        Preconditions.checkNotNull(activity, "activity");
        Logger.d("noui..switchAccount");
        AccountSwitcher.switchAccount(activity, 2, loginChannel, onResultListener);
    }

    @Deprecated
    public static void switchAccountWithUI(final Activity activity, final OnResultListener onResultListener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            LoginHelper.isConfigValid(config);
            // Unlike the switchAccount overloads, this stores the listener on Global as the login
            // listener and opens page 7 directly. An exception from the config check or the launch
            // ends the call with no callback.
            Global global = Global.getInstance();
            global.setApplicationContext(activity.getApplicationContext());
            global.setOnLoginListener(onResultListener);
            HgActivity.launchPage(activity, 7);
        } catch (Exception e) {
        }
    }

    public static void getBindState(Activity activity, OnResultListener onResultListener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            LoginHelper.isConfigValid(config);
            // The bind status query runs only if the config check does not throw; otherwise the
            // listener is never called.
            AccountActions.queryBindStatus(activity, onResultListener);
        } catch (Exception e) {
        }
    }

    public static void registerAccount(Activity activity, OnResultListener listener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            LoginHelper.isConfigValid(config);
            Global global = Global.getInstance();
            // The stored login result is cleared before the new listener is set, so
            // loginWithUnRegResult starts with no earlier result on Global.
            global.setLoginResult(null);
            global.setOnLoginListener(listener);
            AccountActions.loginWithUnRegResult(activity);
        } catch (Exception e) {
        }
    }

    @Deprecated
    public static void setPasswordWithUI(final Activity activity) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            // Both password-page entries check login first. When nobody is logged in, they show
            // the localized login-first toast instead of opening page 8.
            if (LoginHelper.isNotLoggedIn()) {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGIN_FIRST.getLocalizedMessage(activity));
                return;
            }
            HgActivity.launchPage(activity, 8);
        } catch (Exception e) {
        }
    }

    /**
     * 跳转到设置密码界面设置账号的密码，通过回调返回是否成功
     * @param activity
     * @param stautsListener
     */
    public static void setSuidPassword(Activity activity, IStatusListener stautsListener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            if (LoginHelper.isNotLoggedIn()) {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGIN_FIRST.getLocalizedMessage(activity));
                return;
            }
            Global global = Global.getInstance();
            // The status listener is stored before page 8 opens. setPasswordWithUI opens the same
            // page without storing one.
            global.setStatusListener(stautsListener);
            HgActivity.launchPage(activity, 8);
        } catch (Exception e) {
        }
    }

    /**
     * 打开绑定页面
     */
    public static void startBind(final Activity activity) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            // Opens bind page 1 without touching the bind listener, so any listener set by an
            // earlier startBind call stays on Global.
            HgActivity.launchPage(activity, 1);
        } catch (Exception e) {
        }
    }

    /**
     * 游客账号升级(绑定)
     */
    public static void startBind(final Activity activity, OnResultListener listener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            // The bind listener replaces the one on Global before page 1 opens.
            Global.getInstance().setOnBindListener(listener);
            HgActivity.launchPage(activity, 1);
        } catch (Exception e) {
        }
    }

    /**
     * 游客账号升级（绑定）指定渠道
     */
    public static void startBind(final Activity activity, int channelType, OnResultListener listener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            Global.getInstance().setOnBindListener(listener);
            // launchWithThird opens page 4 for the given channel. bindGoogle, bindFacebook,
            // bindTwitter and bindLine pass 2, 1, 5 and 8.
            HgActivity.launchWithThird(activity, 4, channelType);
        } catch (Exception e) {
        }
    }

    /**
     * 游客账号升级(绑定)提供给项目方直接使用谷歌登录和Facebook
     */
    public static void bindGoogle(final Activity activity, OnResultListener listener) {
        startBind(activity, 2, listener);
    }

    public static void bindFacebook(final Activity activity, OnResultListener listener) {
        startBind(activity, 1, listener);
    }

    public static void bindTwitter(final Activity activity, OnResultListener listener) {
        startBind(activity, 5, listener);
    }

    public static void bindLine(final Activity activity, OnResultListener listener) {
        startBind(activity, 8, listener);
    }

    public static void setLogoutListener(final OnResultListener listener) {
        // Each of these listener setters only stores the listener on Global, and a later call
        // replaces the earlier one.
        Global.getInstance().setLogoutListener(listener);
    }

    /**
     * 设置账号删除回调
     */
    public static void setAccountDeleteListener(final OnResultListener listener) {
        Global.getInstance().setAccountDeleteListener(listener);
    }

    @Deprecated
    public static void setAccountCancellationListener(final OnResultListener listener) {
        // Writes a different Global field from setAccountDeleteListener, so the two deletion
        // listeners are kept apart.
        Global.getInstance().setOnDeleteAccountListener(listener);
    }

    /**
     * 注销账号
     */
    public static void accountCancellation(final Activity activity) {

        CommonUtils.runOnMainThread(activity, () -> {
            // A rate-limited call is only logged, with no toast and no analytics record.
            if (RateLimiter.isLimited(RateLimiter.RateAction.DELETE_ACCOUNT)) {
                Log.d(LOG_TAG, "invalid " + "accountCancellation time");
                return;
            }


            // The click is recorded once past the rate limit, even when a check below then
            // refuses.
            DataAnalyzeUtils.buriedPoint(activity, "g_click_close_account", "0", "", "");
            LoginResult loginResult = Global.getInstance().getLoginResult();
            // Deletion needs a current login result and a non-empty logout URL on Global. Each
            // missing piece produces its own localized toast and stops the call.
            if (loginResult == null) {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGIN_FIRST.getLocalizedMessage(activity));
                return;
            }
            if (TextUtils.isEmpty(Global.getInstance().getLogoutUrl())) {
                CommonUtils.showCustomToast(activity, ErrorCode2.LOGOUT_URL_EMPTY.getLocalizedMessage(activity));
                return;
            }
            // The static auto-delete flag is set just before CustomWebActivity starts, and this
            // method never resets it.
            ConstantUtils.sIsAutoAccountDelete = true;
            activity.startActivity(new Intent(activity, CustomWebActivity.class));
        });
    }

    /**
     * 撤销注销账号
     */
    public static void accountUnCancellation(final Context context, final OnResultListener listener) {
        Logger.d("accountUnCancellation...");
        // Runs on the calling thread, unlike accountCancellation. With no listener it returns at
        // once, since the callback is its only output.
        if (listener == null) {
            Logger.d("accountUnCancellation...null onResultListener");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();

        // Falls back to the second login result Global keeps. Only when both are null does the
        // caller get -2 with the localized login-first text.
        LoginResult loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null) {
            Logger.d("accountUnCancellation...loginResult..null..get..our");
            loginResult = Global.getInstance().getOurLoginResult();
        }
        if (loginResult == null) {
            AccountActions.sendResult(listener, -2, ErrorCode2.LOGIN_FIRST.describeWithContext(context));
            return;
        }
        String accessToken = loginResult.getAccessToken();
        // The request body carries the access token and type 1 and is posted to the ACTION_LOGOUT
        // endpoint through TrackDataBuilder.track.
        params.put("accessToken", accessToken);
        params.put("type", 1);

        String action = ApiEndpoint.ACTION_LOGOUT.getFullUrl();
        TrackDataBuilder.track(context, action, params, new ResultCallback<Result>() {
            @Override
            public Result getResponseResultObject() {
                return new Result();
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.d("accountUnCancellation...onFailure.." + msg);
                // A transport failure forwards the failure message as -2 and records no finish
                // event.
                AccountActions.sendResult(listener, -2, msg);
            }

            @Override
            public void onSuccess(Result result, boolean fromCache) {
                Logger.d("accountUnCancellation...onSuccess.." + result.getCode() + " msg:" + result.getMsg());
                int status = result.getCode();
                // Only server code 0 counts as success. Any other code goes back as -2 with the
                // server message, and the finish event is recorded in both cases.
                if (status == 0) {
                    AccountActions.sendResult(listener, 0, "success");
                } else {
                    AccountActions.sendResult(listener, -2, result.getMsg());
                }

                DataAnalyzeUtils.buriedPoint(context, "g_close_account_finish", "2", "1", "success");
            }
        });
    }

    /**
     * 聚合补充接入-使用 推特 账号登录
     */
    public static void twitterLogin(Activity activity, OnResultListener listener) {
        // The channel number comes from ThirdChannel, so lineLogin and twitterLogin follow the
        // same no-UI path as startLogin with a channel.
        startLogin(activity, ThirdChannel.TWITTER.getValueInt(), listener);
    }

    /**
     * 聚合补充接入-使用 Line 账号登录
     */
    public static void lineLogin(Activity activity, OnResultListener listener) {
        startLogin(activity, ThirdChannel.LINE.getValueInt(), listener);
    }

    public static void jumpToApp(final Activity activity, final String url) {
        // AppJumper receives the url unchanged; this method adds no checks of its own.
        AppJumper.jumpToUrl(activity, url);
    }

    /**
     * 聚合补充接入-Line 分享
     */
    public static void lineShare(final Activity activity, final Bitmap resultBitmap, IPermissionsPromptListener resultListener) {
        try {
            // The null check sits in its own try so a null activity only logs and returns.
            Preconditions.checkNotNull(activity, "activity");
        } catch (Exception e) {
            Log.d("sdk", "lineShare exception:" + e.getMessage());
            return;
        }

        try {
            // A permission request is made only when a prompt listener is given.
            // onRequestPermissionsResult calls back with a null listener after a grant, so the
            // repeated share skips this branch and goes straight on.
            if (!DeviceUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && (resultListener != null)) {
                requestSharePermission(activity, resultBitmap, LINE_REQUEST_CODE, resultListener);
                return;
            }

            Log.d("hgsdk", "lineShare");
            LoginHelper.isConfigValid(config);

            String packageName = "jp.naver.line.android";

            // If the target package is missing, a localized long toast is shown and nothing is
            // shared.
            if (!CommonUtils.isContainPkgName(activity, packageName)) {
                String installPrompt = activity.getString(ResUtils.id(activity, R.string.hg_str_share_not_install_line_prompt));
                CommonUtils.showToast(activity, installPrompt, Toast.LENGTH_LONG);
                return;
            }

            ComponentName comp;
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
                boolean useOldChat = false;
                if (pInfo != null) {
                    // Only the first dot-separated part of versionName decides the target
                    // activity. For example, "7.5.1" gives 7, which is below 8 and selects the old
                    // chat activity, while "10.2" gives 10 and selects the launch activity. A
                    // non-numeric first part throws NumberFormatException, which the outer catch
                    // absorbs, ending the share.
                    String[] versionName = pInfo.versionName.split("\\.");
                    if (versionName.length > 0) {
                        int versionCode = Integer.parseInt(versionName[0]);
                        if (versionCode < 8) {
                            useOldChat = true;
                        }
                    }
                }

                if (useOldChat) {
                    comp = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
                } else {
                    comp = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                comp = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
            }

            android.content.Intent lineIntent = new android.content.Intent();
            lineIntent.setAction(Intent.ACTION_SEND);
            lineIntent.setType("image/*");
            // The bitmap is written to the shared MediaStore image collection, titled with the
            // current time in milliseconds, and the returned content URI is sent as the stream. If
            // insertImage returns null, Uri.parse throws and the outer catch ends the share.
            android.net.Uri fileUri = android.net.Uri.parse(android.provider.MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    resultBitmap, Long.toString(System.currentTimeMillis()), "description"));
            lineIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
            // FLAG_ACTIVITY_NEW_TASK starts the other app's activity in its own task.
            lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            lineIntent.setComponent(comp);

            // If the explicit component does not resolve, nothing is started and the user sees no
            // message.
            if (lineIntent.resolveActivity(activity.getPackageManager()) != null) {
                Log.d("hgsdk", "lineShare startActivity");
                activity.startActivity(lineIntent);
            }
        } catch (Exception ignored) {
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Log.d("hgsdk", "onActivityResult");
            // Only the FBUtil handler receives the result; onFBActivityResult forwards the same
            // way for a Context.
            FBUtil.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
    }

    public static void onPause(Activity activity) {
        // Only the FBUtil hook runs on pause, paired with FBUtil.onResume in onResume.
        FBUtil.onPause();
    }

    /**
     * 分享所需存储权限的请求结果
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        try {
            Log.d("hgsdk", "onRequestPermissionsResult");
            // Host activities must forward permission results here. Only the two share request
            // codes are handled, and any other code is ignored.
            if (requestCode == LINE_REQUEST_CODE) {
                // A result counts as granted only when the first entry is 0,
                // PackageManager.PERMISSION_GRANTED. An empty array, as when the request is
                // interrupted, counts as a denial and enters the retry path.
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Log.d("hgsdk", "onRequestPermissionsResult...line share deny");
                    retryRequestPermission(activity, requestCode);
                    return;
                }
                Log.d("hgsdk", "onRequestPermissionsResult...line share grant");
                // The bitmap is the one the confirm button in requestSharePermission stored on
                // Global. The share is repeated with a null listener so lineShare does not ask
                // again. If the share info is missing, the exception is caught and logged.
                Bitmap bitmap = Global.getInstance().getShareInfo().getBitmap();
                if (bitmap != null) {
                    lineShare(activity, bitmap, null);
                    return;
                }
            } else if (requestCode == TWITTER_REQUEST_CODE) {
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Log.d("hgsdk", "onRequestPermissionsResult...twitter share deny");
                    retryRequestPermission(activity, requestCode);
                    return;
                }
                Log.d("hgsdk", "onRequestPermissionsResult...twitter share grant");
                // Same pattern for the Twitter code. The permission is granted by now, so
                // twitterShare goes straight to sharing.
                Bitmap bitmap = Global.getInstance().getShareInfo().getBitmap();
                if (bitmap != null) {
                    twitterShare(activity, bitmap, null);
                    return;
                }
            }
        } catch (Exception e) {
            Log.d("hgsdk", "onRequestPermissionsResult e:" + e.getMessage());
        }
    }

    public static void onResume(Activity activity) {
        // The query timer starts only for a logged-in user. The scheme cache, Global's resume
        // handling and the FBUtil hook then run in that order.
        if (Global.getInstance().isLogin()) {
            GoogleUtil.startQueryTimer(activity);
        }
        Logger.d("SDKManager#onResume ...");
        BSchemeHelper.getInstance().startCacheSchemeFunction(activity);
        Global.getInstance().onResume(activity);
        FBUtil.onResume();
    }

    /**
     * 请求分享所需的存储权限
     */
    public static void requestSharePermission(final Activity activity, final Bitmap bitmap, final int requestCode, IPermissionsPromptListener listener) {
        Log.d("hgsdk", "requestSharePermission");
        // The listener is kept in a static field so showSettingPrompt can call it later. A newer
        // request replaces it.
        SDKManager.permissionPromptListener = listener;
        // Once retryRequestPermission has stored notConfirmForever, no dialog or system request is
        // made again. The listener gets 0 and a long toast about the permission is shown. Nothing
        // in this class clears that flag.
        if (LastPayTypePrefs.getBoolean(activity, "notConfirmForever", false)) {
            IPermissionsPromptListener promptListener = SDKManager.permissionPromptListener;
            if (promptListener != null) {
                promptListener.onResult(0);
            }
            CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, R.string.hg_str_share_permission_prompt)), Toast.LENGTH_LONG);
            return;
        }
        // The dialog cannot be cancelled and has only a confirm button. The bitmap is saved to
        // Global only when the user confirms, which is what onRequestPermissionsResult later reads
        // back.
        new AlertDialog.Builder(activity).setMessage(activity.getString(ResUtils.id(activity, R.string.hg_str_request_prompt)))
                .setCancelable(false)
                .setPositiveButton(activity.getString(ResUtils.id(activity, R.string.hg_str_request_confirm)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShareInfo info = new ShareInfo();
                                info.setBitmap(bitmap);
                                Global.getInstance().setShareInfo(info);
                                // Resetting the retry flag starts a fresh round, so a first denial
                                // gets one rationale dialog before the settings prompt.
                                SDKManager.retryPermission = false;
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }
                        }).show();
    }

    /**
     * 权限被拒绝后再次请求，或引导到设置
     */
    public static void retryRequestPermission(final Activity activity, final int requestCode) {
        try {
            Log.d("hgsdk", "retryRequestPermission");
            // Called after a denial and driven by shouldShowRequestPermissionRationale plus the
            // static retryPermission flag. Example: on the first denial the rationale is true and
            // the flag false, so the dialog sets the flag and asks again. A second denial finds
            // the flag true and goes to showSettingPrompt. When the rationale is false, as after a
            // permanent refusal, notConfirmForever is persisted and the settings prompt shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("hgsdk", "retryRequestPermission...if");
                if (retryPermission) {
                    showSettingPrompt(activity);
                    return;
                }
                new AlertDialog.Builder(activity).setMessage(activity.getString(ResUtils.id(activity, R.string.hg_str_retry_request_prompt)))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(ResUtils.id(activity, R.string.hg_str_retry_request_confirm)),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag is set before requesting, so the result of this
                                        // second request takes the settings-prompt branch if it is
                                        // denied again.
                                        SDKManager.retryPermission = true;
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                    }
                                }).show();
                return;
            }
            Log.d("hgsdk", "retryRequestPermission...else");
            // Persisting this flag makes every later requestSharePermission skip its dialogs and
            // report 0 straight away.
            LastPayTypePrefs.putBoolean(activity, "notConfirmForever", true);
            showSettingPrompt(activity);
        } catch (Exception e) {
            // On any exception the retry flag is reset, so the next round starts from the first
            // dialog.
            retryPermission = false;
        }
    }

    public static void showSettingPrompt(Activity activity) {
        // Clears the retry flag. The stored prompt listener gets 0 when the dialog is dismissed;
        // the permission is not requested again from here.
        retryPermission = false;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(ResUtils.id(activity, R.string.hg_str_share_permission_prompt)))
                .setCancelable(false)
                .setPositiveButton(activity.getString(ResUtils.id(activity, R.string.hg_str_confirm)), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (SDKManager.permissionPromptListener != null) {
                            SDKManager.permissionPromptListener.onResult(0);
                        }
                    }
                }).show();
    }

    public static void queryTicket(Activity activity) {
        // The ticket query is passed straight to GoogleUtil with no login or null check here.
        GoogleUtil.queryTicket(activity);
    }

    public static void setRoleInfo(Activity activity, RoleInfo roleInfo) {
        // A null role is logged and ignored. Otherwise the role is set in memory on Global,
        // uploaded, saved locally and reported to analytics, in that order.
        if (roleInfo == null) {
            Log.d("hgsdk", "setRoleInfo...roleInfo is null");
            return;
        }
        Log.d("hgsdk", "setRoleInfo..." + roleInfo.toString());
        Global.getInstance().setRoleInfoResult(roleInfo);
        AccountActions.uploadRoleInfo(activity, roleInfo);
        Global.getInstance().saveRoleInfo(activity, roleInfo);
        DataAnalyzeUtils.createRole(activity, roleInfo);
    }

    public static void reportAccountInfo(Activity activity, String cpUid, String cpUserName, String roleId, String roleName,
                                         String serverId, String serverName, String roleLevel, String extraInfo) {
        // Only the server and role fields and the extra info go to Global. The channel id and
        // image id come from Global itself, with a null after them, and the query timer then
        // starts as onResume does for logged-in users.
        Global.getInstance().setCpUserInfo(activity, serverId, serverName, roleId, roleName,
                Global.getInstance().getChannelId(), Global.getInstance().getChannelImageId(), null, extraInfo);
        GoogleUtil.startQueryTimer(activity);
    }

    public static void init(final Activity activity, Config cfg) {
        CommonUtils.runOnMainThread(activity, () -> {
            // The whole sequence runs as a main-thread task. Repeat calls stop at the rate limiter
            // or, once InitStateTracker reports all steps ready, at the check below.
            if (RateLimiter.isLimited(RateLimiter.RateAction.INIT)) {
                Log.d(LOG_TAG, "Init too often.");
                return;
            }

            if (InitStateTracker.allReady()) {
                Log.d(LOG_TAG, "Init has been called before...return .");
                return;
            }

            // 设置SDK初始配置
            BusinessHelper.getInstance().init(activity, cfg);

            // BusinessHelper and PcModeChecker get the activity and caller config first, before
            // the SDK config is copied.
            PcModeChecker.getInstance().detectPcMode(activity);

            Preconditions.checkNotNull(activity, "activity");
            // From here on the application context is used, so stored references are not tied to
            // this activity's lifetime.
            Context context = activity.getApplicationContext();
            EventTracker.track(context, "g_init_start");
            try {
                // initConfiguration must come before the third-party block, because that block
                // reads its keys from the shared config this call fills. A null cfg leaves the
                // shared config as it was.
                initConfiguration(context, cfg);
                Logger.init(context);
                TopActivityHolder.register(activity.getApplication());

                // The Google Play check here only writes a log line; init continues either way.
                if (GoogleUtil.isGooglePlayValid(context)) {
                    Logger.w(LOG_TAG, "GooglePlay is valid.");
                }
                FirebaseUtil.prepare(context);

                // 初始化
                InitManager.init(activity);

                //初始化第三方渠道
                Config configData = SDKManager.config;
                // Each optional channel starts only when its key is present, and TapTap needs both
                // its keys. A missing key just skips that channel. A key mapped to null makes
                // toString throw, and the catch below then skips the remaining steps, including
                // markReady.
                Map<String, Object> thirdConfig = configData.getThirdConfig();
                //初始化oneStore
                if (thirdConfig.containsKey("ONE_STORE_PUBLIC_KEY")) {
                    OneStoreUtil.init(configData.getThirdConfig().get("ONE_STORE_PUBLIC_KEY").toString());
                }

                //初始化taptap
                if (thirdConfig.containsKey("TAPTAP_CLIENT_ID") && thirdConfig.containsKey("TAPTAP_CLIENT_TOKEN")) {
                    TapTapUtil.init(
                            configData.getThirdConfig().get("TAPTAP_CLIENT_ID").toString(),
                            configData.getThirdConfig().get("TAPTAP_CLIENT_TOKEN").toString()
                    );
                }

                if (thirdConfig.containsKey("RUSTORE_APPLICATION_ID")) {
                    RuStoreUtil.init(configData.getThirdConfig().get("RUSTORE_APPLICATION_ID").toString());
                }

                if (thirdConfig.containsKey("APTOIDE_PUBLIC_KEY")) {
                    AptoideUtil.init(configData.getThirdConfig().get("APTOIDE_PUBLIC_KEY").toString());
                }

                if (thirdConfig.containsKey("TIKTOK_CLIENT_KEY")) {
                    TikTokUtil.init(configData.getThirdConfig().get("TIKTOK_CLIENT_KEY").toString());
                }

                // Only when every step above succeeds is the Start step marked ready. An exception
                // is tracked as an error of g_init_start and leaves it unmarked, so a later init
                // call can run the sequence again if the rate limiter allows it.
                CommonUtils.queryPurchasesAsync(activity);
                EventTracker.track(context, "g_init_end");
                InitStateTracker.markReady(InitStateTracker.InitStep.Start);
            } catch (Exception e) {
                EventTracker.trackError(context, "g_init_start", e);
            }
        });
    }

    public static void initConfiguration(Context context, Config cfg) {
        // A null cfg does nothing at all, so the shared config keeps its earlier contents.
        if (cfg != null) {
            // Starts the advertising-id fetch with no listener before the config is checked.
            DeviceIds.getGaid(context, null);
            // The validation result is ignored, so an invalid config stops the copy only if this
            // call throws.
            LoginHelper.isConfigValid(cfg);
            Config sdkConfig = SDKManager.config;
            // The caller's values are copied into the shared instance, and Global is then pointed
            // at that same object along with the context.
            sdkConfig.copyFrom(cfg);
            Global global = Global.getInstance();
            global.setApplicationContext(context);
            global.setConfig(sdkConfig);
            Logger.d(cfg.toString());
        }
    }

    /**
     * 获取游戏管理协议地址
     */
    public static String getGameManagementAgreement() {
        // Each agreement getter returns whatever URL Global holds when called.
        return Global.getInstance().getRuleAgrUrl();
    }

    /**
     * 获取用户许可协议地址
     */
    public static String getUserAgreement() {
        return Global.getInstance().getUserAgrUrl();
    }

    /**
     * 获取隐私协议地址
     */
    public static String getPrivacyAgreement() {
        return Global.getInstance().getPrivacyAgrUrl();
    }

    public static boolean isEnableUnbind() {
        // Reads the unbind switch from Global on each call.
        return Global.getInstance().isEnableUnbind();
    }

    public static boolean checkCacheAccount(Activity activity) {
        // True when LoginHelper finds a most recent cached user for this activity.
        return LoginHelper.getLatestUser(activity) != null;
    }

    public static void clearData(Activity activity) {
        // Both the stored config and the saved login suid are cleared under the current game id
        // from Global.
        ConfigUtil.clear(activity, Global.getInstance().getGameId());
        ConfigUtil.clearLoginSuid(activity, Global.getInstance().getGameId());
    }

    public static void startLogin(final Activity activity, final OnResultListener listener, boolean isDelete) {
        // Runs CommonUtils.isRunLoginReset, then the normal mode-1 login through the two-argument
        // overload.
        CommonUtils.isRunLoginReset();
        startLogin(activity, listener);
    }

    /**
     * 设置账号登录的回调
     */
    public static void setLoginListener(final Activity activity, final OnResultListener listener) {
        // The listener is written both to Global and to ConstantUtils. The deprecated
        // switchAccount reads the ConstantUtils copy, and the activity is kept in a static field
        // there too.
        Global.getInstance().setOnLoginListener(listener);
        ConstantUtils.sLoginContext = activity;
        ConstantUtils.sOnLoginListener = listener;
    }

    public static void setLoginDlgShowListener(final LoginDlgShowListener listener) {
        Global.getInstance().setLoginDlgShowListener(listener);
    }

    /**
     * 设置是否显示游客按钮
     *
     * @param loginGuest
     */
    public static void setShowTouristButton(boolean loginGuest) {
        // Stores the choice on Global for the login screens to read.
        Global.getInstance().setShowTouristButton(loginGuest);
    }

    public static void setPreTokenListener(final OnResultListener listener) {
        Global.getInstance().setOnPreTokenListener(listener);
    }

    public static void setLogoWithName(String logoName) {
        // Forwards the logo name to CommonUtils unchanged.
        CommonUtils.setLogoWithName(logoName);
    }

    public static void startLogin(Activity activity, OnResultListener listener) {
        Logger.d("normal startLogin");
        // The plain login passes mode 1 with channel 0.
        LoginHelper.startLogin(activity, config, 1, 0, listener);
    }

    public static void startCacheLogin(Activity activity, OnResultListener listener) {
        Logger.d("SDKManager cache Login");
        // The cache login passes mode 10 with channel 0.
        LoginHelper.startLogin(activity, config, 10, 0, listener);
    }

    public static void suidLogin(Activity activity, OnResultListener listener) {
        // The short overload passes false, which also clears any flag left by an earlier call.
        suidLogin(activity, false, listener);
    }

    public static void suidLogin(Activity activity, boolean suidLoginFlag, OnResultListener listener) {
        // The flag is a static field on HgActivity set before the login starts, so it stays in
        // force for later logins until another suidLogin call changes it.
        HgActivity.suidLoginFlag = suidLoginFlag;
        Logger.d("suidLogin startLogin");
        LoginHelper.startLogin(activity, SDKManager.config, 5, 0, listener);
    }

    /**
     * 根据账号登录
     *
     * @param account
     * @param password
     * @param listener
     */
    public static void startLoginWithAccount(Activity activity, String account, String password, OnResultListener listener) {
        Logger.d("noui  account startLogin");
        // Mode 7 and channel 9, with account and password passed as extra string arguments in that
        // order.
        LoginHelper.startLogin(activity, config, 7, 9, listener, account, password);
    }

    /**
     * 根据邮箱登录
     *
     * @param thirdPlatform 0-邮箱+验证码登录，1-邮箱+密码登录
     * @param email
     * @param listener
     */
    public static void startLoginWithEmail(Activity activity, int thirdPlatform, String email, String pwd, String code, int fastLogin, OnResultListener listener) {
        Logger.d("no ui  email startLogin");
        // Extra arguments go in this order: platform flag, email, password, code, fast-login flag,
        // with both numbers turned into strings. For example, platform 1 and fastLogin 0 give "1",
        // email, pwd, code, "0".
        LoginHelper.startLogin(activity, config, 9, 16, listener, String.valueOf(thirdPlatform), email, pwd, code, String.valueOf(fastLogin));
    }

    /**
     * 根据邮箱加验证码登录
     */
    public static void emailLoginWithCode(Activity activity, String email, String code, OnResultListener onResultListener) {
        Logger.d("no ui  email login with code ");
        // Uses mode 11 instead of 9, with platform "0", an empty password, the code and fast-login
        // "0".
        LoginHelper.startLogin(activity, config, 11, 16, onResultListener, String.valueOf(0), email, "", code, String.valueOf(0));
    }

    /**
     * 根据邮箱加验证码登录,并决定是否跳起设置密码的页面
     */
    public static void emailLoginWithCodeSupportSetPassword(Activity activity, String email, String code, OnResultListener onResultListener) {
        Logger.d("no ui  email login with code support set pwd");
        // Identical to emailLoginWithCode except that "v2" fills the password slot.
        LoginHelper.startLogin(activity, config, 11, 16, onResultListener, String.valueOf(0), email, "v2", code, String.valueOf(0));
    }

    /**
     * 根据邮箱和账号密码登录
     */
    public static void emailLoginWithPWD(Activity activity, String email, String pwd, OnResultListener onResultListener) {
        Logger.d("no ui  email login with password");
        // Platform "1" with the password, an empty code and fast-login "0".
        LoginHelper.startLogin(activity, config, 11, 16, onResultListener, String.valueOf(1), email, pwd, "", String.valueOf(0));
    }

    /**
     * 根据邮箱和账号密码登录，允许加入验证码
     */
    public static void emailLoginWithPWDSecurity(Activity activity, String email, String pwd, String code, OnResultListener onResultListener) {
        Logger.d("no ui  email login with password security");
        // Differs from emailLoginWithPWD only by passing the code and fast-login "1".
        LoginHelper.startLogin(activity, config, 11, 16, onResultListener, String.valueOf(1), email, pwd, code, String.valueOf(1));
    }

    public static void startLoginWithSuid(Activity activity, String suid, String suidPwd, OnResultListener listener) {
        Logger.d("noui  suidLogin startLogin");
        // Mode 8 and channel 6, with suid and password as the extra arguments.
        LoginHelper.startLogin(activity, config, 8, 6, listener, suid, suidPwd);
    }

    /**
     * 根据邮箱进行绑定
     */
    public static void startEmailBind(Activity activity, OnResultListener onResultListener) {
        Preconditions.checkNotNull(activity, "activity");
        try {
            // The email-bind listener is stored before page 13 opens; exceptions end the call with
            // no callback.
            Global.getInstance().setOnBindEmailListener(onResultListener);
            HgActivity.launchPage(activity, 13);
        } catch (Exception e) {
        }
    }

    /**
     * 设置绑定邮箱回调，参数为空时回调失败
     */
    public static void startEmailBind(Activity activity, String email, String pwd, OnResultListener onResultListener) {
        try {
            Global global = Global.getInstance();
            // The listener is stored first, so the empty-argument check can report -2 with a fixed
            // message through Global's email-bind notice.
            global.setOnBindEmailListener(onResultListener);
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                global.noticeBindEmailResult(-2, "参数不能为空");
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取google支付商品列表，回调
     */
    public static void getSkuDetailsList(Activity activity, List<String> goodsList, ISkuDetailsListener listener) {
        // With no listener it only logs an error. An empty or null goods list fails through the
        // listener before any query is made.
        if (listener == null) {
            Logger.e("hgsdk", "getSkuDetailsList listener is null error");
            return;
        }
        if (goodsList == null || goodsList.size() == 0) {
            listener.onFailed("Please input goods list params");
            return;
        }
        GoogleUtil.getSkuDetailsList(activity, goodsList, listener);
    }

    /**
     * 0=google；1=HW
     *
     * @param channelType
     * @param goodsList
     * @param listener
     */
    public static void getSkuDetailsList(Activity activity, String channelType, List<String> goodsList, ISkuDetailsListener listener) {
        if (listener == null) {
            Logger.e("hgsdk", "getSkuDetailsList listener is null error");
            return;
        }
        if (goodsList == null || goodsList.size() == 0) {
            listener.onFailed("Please input goods list params");
            return;
        }
        // "0" goes to the Google query and "1" to the HMS query. Any other value gets no callback,
        // and a null channelType throws NullPointerException from equals.
        if (channelType.equals("0"))
            GoogleUtil.queryChannelSku(activity, goodsList, listener);
        else if (channelType.equals("1"))
            HmsUtil.querySku(activity, goodsList, listener);
    }

    /**
     * Xsolla支付
     *
     * @param activity
     * @param bundle
     * @param isOutside 是否外跳
     */
    public static void startXsollaPay(final Activity activity, final Bundle bundle, boolean isOutside) {
        CommonUtils.runOnMainThread(activity, () -> {
            Global global = Global.getInstance();
            // Runs on the main thread. Without a login, or without a bundle, it shows a short
            // toast and stops, and no listener is involved.
            if (!global.isLogin()) {
                CommonUtils.showToast(activity, ErrorCode2.PAY_NEED_LOGIN.describe(), Toast.LENGTH_SHORT);
                return;
            }
            if (bundle == null) {
                CommonUtils.showToast(activity, "xsolla bundle is null", Toast.LENGTH_SHORT);
                return;
            }
            EventTracker.track(activity, "g_xsolla_call", "jumpOutBrowser:" + isOutside);

            OrderInfo orderInfo = new OrderInfo();
            // Each order field is read from the bundle under its ParamKeys name. Absent keys leave
            // null in OrderInfo, while the cp uid falls back to an empty string.
            orderInfo.setGoodsId(bundle.getString(ParamKeys.GOODS_ID));
            orderInfo.setCustomMsg(bundle.getString(ParamKeys.CUSTOM_MSG));
            orderInfo.setCpOrder(bundle.getString(ParamKeys.CP_ORDER));
            orderInfo.setRoleId(bundle.getString(ParamKeys.ROLE_ID));
            orderInfo.setRoleName(bundle.getString(ParamKeys.ROLE_NAME));
            orderInfo.setServerId(bundle.getString(ParamKeys.SERVER_ID));
            orderInfo.setServerName(bundle.getString(ParamKeys.SERVER_NAME));
            String cpUid = bundle.getString(ParamKeys.CP_UID, "");
            global.setApplicationContext(activity.getApplicationContext());
            // Page code 12 receives the order, the cp uid and the isOutside choice.
            HgActivity.launchWithOutAndCpUid(activity, 12, orderInfo, cpUid, isOutside);
        });
    }

    /**
     * 根据邮箱重置密码
     *
     * @param email
     * @param pwd
     * @param code
     * @param status
     * @param istListener
     */
    public static void emailResetPWD(Activity activity, String email, String pwd, String code, int status, IStatusListener istListener) {
        Logger.d("SDKManager email reset pwd ...");
        // With no status listener the reset is skipped entirely, since the listener is its only
        // output.
        if (istListener == null) {
            return;
        }
        LoginNoUiManager.resetEmailPassword(activity, email, pwd, code, status, istListener);
    }

    /**
     * 发送邮箱验证码
     *
     * @param email
     * @param mType
     * @param listener
     */
    public static void sendCode(Activity activity, String email, int mType, IStatusListener listener) {
        Logger.d("SDKManager send code...");
        // The mType value is passed through to AccountApi unchanged.
        AccountApi.getInstance().sendEmailVerifyCode(activity, email, mType, listener);
    }

    /**
     * 校验邮箱验证码
     *
     * @param email 邮箱地址
     * @param code  邮箱验证码
     * @param listener
     */
    public static void emailVerify(Activity activity, String email, String code, OnResultListener listener) {
        // The code is masked in the log, and with no listener the check is skipped.
        Logger.d("SDKManager email verify code...email:" + email + " code:***");
        if (listener == null) {
            return;
        }
        LoginNoUiManager.verifyEmailAndCode(activity, email, code, listener);
    }

    /**
     * 绑定三方账号
     */
    public static void bindWithThirdChannel(Activity activity, int thirdPlatform, OnResultListener onResultListener) {
        // The no-UI bind and unbind entries return without any call when the listener, or for most
        // of them the activity, is null.
        if (onResultListener == null) {
            return;
        }
        Logger.d("SDKManager bind account with third channel .type:" + thirdPlatform);
        LoginNoUiManager.bindAccountWithThird(activity, thirdPlatform, onResultListener);
    }

    /**
     * 绑定邮箱账号
     */
    public static void bindWithEmail(Activity activity, String email, String pwd, String code, OnResultListener onResultListener) {
        if (activity == null) {
            return;
        }
        if (onResultListener == null) {
            return;
        }
        // Password and code are masked in this log; only the email is written.
        Logger.d("SDKManager bind account with email:" + email + ";pwdString:***;token:***");
        LoginNoUiManager.bindAccountWithEmail(activity, email, pwd, code, onResultListener);
    }

    /**
     * 解绑三方账号
     */
    public static void unBindWithThirdChannel(Activity activity, int type, OnResultListener onResultListener) {
        if (activity == null) {
            return;
        }
        if (onResultListener == null) {
            return;
        }
        Logger.d("SDKManager unbind account with third type:" + type);
        LoginNoUiManager.unbindAccountWithThird(activity, type, onResultListener);
    }

    /**
     * 解绑邮箱账号
     */
    public static void unBindWithEmail(Activity activity, String email, String code, OnResultListener onResultListener) {
        if (activity == null) {
            return;
        }
        if (onResultListener == null) {
            return;
        }
        Logger.d("SDKManager unbind account with email:" + email + ";token:***");
        LoginNoUiManager.unbindAccountWithEmail(activity, email, code, onResultListener);
    }

    /**
     * 修改绑定的邮箱
     *
     * @param oldEmail  原邮箱地址
     * @param newEmail  新邮箱地址
     * @param code      邮箱验证码
     * @param listener
     */
    public static void changeBindEmail(Activity activity, String oldEmail, String newEmail, String code, OnResultListener listener) {
        // Unlike the bind entries, there is no null check on the listener, which goes straight to
        // LoginNoUiManager.
        Logger.d("SDKManager changeBindEmail.oldEmail:" + oldEmail + " newEmail:" + newEmail + " code:***");
        LoginNoUiManager.changeBindEmail(activity, oldEmail, newEmail, code, listener);
    }

    public static void sendNewCode(Activity activity, String oldEmail, String newEmail, String verifyToken, int mType, IStatusListener istListener) {
        // Only the verify token is masked; both email addresses and mType are logged.
        Logger.d("SDKManager send new code..oldEmail:" + oldEmail + " newEmail:" + newEmail + " verifyToken:***" + " mType:" + mType);
        AccountApi.getInstance().sendNewEmailCode(activity, oldEmail, newEmail, verifyToken, mType, istListener);
    }

    /**
     * 重置全部账号，通过回调返回结果
     */
    public static void resetAllAccountWithSuccess(Activity activity, OnResultListener onResultListener) {
        // AccountActions does the reset and answers through onResultListener.
        AccountActions.resetAllAccount(activity, onResultListener);
    }

    public static void openFBSharePhoto(Activity activity, Bitmap bitmap, FBShareListener listener) {
        try {
            // Exceptions from the photo and link shares are caught and dropped, so the listener
            // gets nothing when FBUtil throws.
            FBUtil.openFBSharePhoto(activity, bitmap, listener);
        } catch (Exception ignored) {
        }
    }

    public static void openFBShareVideo(Activity activity, Uri uri, FBShareListener listener) {
        // Unlike the photo and link variants, exceptions here reach the caller.
        FBUtil.openFBShareVideo(activity, uri, listener);
    }

    public static void openFBShareLink(Activity activity, String title, String content, String url, String imageUrl, FBShareListener listener) {
        try {
            FBUtil.openFBShareLink(activity, title, content, url, imageUrl, listener);
        } catch (Exception ignored) {
        }
    }

    public static void openTWShare(Activity activity, String shareTxt, Bitmap bitmap) {
        // Text and bitmap go straight to TwitterUtil, with no permission check, unlike
        // twitterShare.
        TwitterUtil.shareTextImage(activity, shareTxt, bitmap);
    }

    /**
     * facebook回调
     */
    public static void onFBActivityResult(Context context, final int requestCode, final int resultCode, final Intent data) {
        try {
            // Same forwarding as onActivityResult, but for callers that hold only a Context.
            FBUtil.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
    }

    public static void getGAID(Context context, IResultListener listener) {
        // The two GAID getters call different DeviceIds methods, one returning the decrypted value
        // and one the plain fetch used by initConfiguration.
        DeviceIds.getGaidDecrypted(context, listener);
    }


    public static void getGAIDNew(Context context, IResultListener listener) {
        DeviceIds.getGaid(context, listener);
    }

    public static void getAppSetId(Context context, IResultListener listener) {
        DeviceIds.getAppSetId(context, listener);
    }

    public static void doNetworkInitRequest(Context context){
        // Runs InitManager's init from cached data without the checks done in init.
        InitManager.initFromCache(context);
    }

    public static void track(Context context, String event) {
        DataAnalyzeUtils.track(context, event);
    }

    public static void track(Context context, String event, String jsonString) {
        try {
            // The extra data must be a valid JSON object string. A parse failure prints the stack
            // trace and no event is tracked.
            JSONObject extraJsonObject = new JSONObject(jsonString);
            DataAnalyzeUtils.track(context, event, extraJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    public static void setDataEventListener(IDataEventListener dataEventListener) {
        // A null listener is ignored, so an existing listener cannot be cleared through this
        // method.
        if (dataEventListener != null) {
            DataAnalyzeUtils.setDataEventListener(dataEventListener);
        }
    }

    /**
     * twitter分享渠道，只支持分享文本.
     *
     * @param activity
     * @param shareTxt
     */
    public static void shareText2Tweets(Activity activity, String shareTxt) {
        TwitterUtil.shareText2Tweets(activity, shareTxt);
    }

    /**
     * twitter分享渠道，支持分享图片和文本.
     *
     * @param activity
     * @param shareTxt
     * @param imgPath
     */
    public static void shareImage2Tweets(Activity activity, String shareTxt, String imgPath) {
        TwitterUtil.shareImage2Tweets(activity, shareTxt, imgPath);
    }

    /**
     * twitter朋友圈分享渠道，只支持分享文本.
     *
     * @param activity
     * @param shareTxt
     */
    public static void shareText2TwitterFriends(Activity activity, String shareTxt) {
        TwitterUtil.shareText2TwitterFriends(activity, shareTxt);
    }

    /**
     * twitter朋友圈分享渠道.
     *
     * @param activity
     * @param shareTxt
     */
    public static void shareImage2TwitterFriends(Activity activity, String shareTxt) {
        TwitterUtil.shareImage2TwitterFriends(activity, shareTxt);
    }

    public static void getGAIDLocal(Context context, IBridgeListener<Void, String[]> listener) {
        // Both bridge getters answer through an IBridgeListener that yields a string array.
        DeviceIdBridge.fetchGaidBridge(context, listener);
    }

    public static void getAppSetIdLocal(Context context, IBridgeListener<Void, String[]> listener) {
        DeviceIdBridge.fetchAppSetIdBridge(context, listener);
    }

    public static void twitterShare(Activity activity, Bitmap bitmap, IPermissionsPromptListener resultListener) {
        try {
            Log.d("hgsdk", "twitterShare");
            Preconditions.checkNotNull(activity, "activity");

            // Unlike lineShare, permission is requested whenever it is missing, even with a null
            // listener. After a grant, onRequestPermissionsResult calls back here and the check
            // passes.
            if (!DeviceUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestSharePermission(activity, bitmap, TWITTER_REQUEST_CODE, resultListener);
                return;
            }

            Log.d("hgsdk", "twitterShare...do share");
            TwitterUtil.twitterShare(activity, bitmap, resultListener);
        } catch (Exception ignored) {
        }
    }

    /**
     * oppo初始化接口
     */
    public static void initOppoSdk(Context context, String secret) {
        Logger.d("hgsdk", "initOppoSdk");
        // Each vendor init helper logs and returns when its id or secret is empty, so the vendor
        // SDK is not started.
        if (TextUtils.isEmpty(secret)) {
            Logger.d("hgsdk", "oppo app secret is empty");
            return;
        }
        OPPOUtil.initOPPO(context, secret);
    }

    /**
     * mts初始化接口
     */
    public static void initMtsSdk(Context context, String miniappId) {
        Logger.d("hgsdk", "initMtsSdk");
        if (TextUtils.isEmpty(miniappId)) {
            Logger.d("hgsdk", "Mts app id is empty");
            return;
        }
        MtsUtil.initMtsSdk(context, miniappId);
    }

    /**
     * vivo初始化接口
     */
    public static void initVivoSdk(Context context, String appId) {
        Logger.d("hgsdk", "initVivoSdk");
        if (TextUtils.isEmpty(appId)) {
            Logger.d("hgsdk", "vivo app id is empty");
            return;
        }
        VivoUtil.initVivoSdk(context, appId);
    }

    public static void initAGConnect(Context context) {
        // HMS AGConnect init is forwarded with no argument checks.
        HmsUtil.initAGConnect(context);
    }

    public static String getFacebookInstallReferer(Context context, String appId) {
        // Returns the referrer string that DeviceIdBridge gives for the context and app id.
        return DeviceIdBridge.getInstallReferrer(context, appId);
    }


    public static void setMarketOnTrackEventListener(Context config){
        DataAnalyzeUtils.setMarketOnTrackEventListener(config);
    };


    public static boolean ShowProtocolDialog(Activity activity,String field){
        // Returns whatever boolean ProtocolHelper gives for the field.
        return ProtocolHelper.showProtocolDialog(activity,field);
    }

    /**
     * 显示注册
     */
    public static void showRegister(final Activity activity, OnResultListener listener) {
        // Registration is handled by BusinessHelper, which answers through the listener.
        BusinessHelper.getInstance().register(activity, listener);
    }

    /**
     * 获取协议内容
     *
     */
    public static void getProtocolInfo(final Context acitvity, IProtocolListener iProtocolListener) {
        // The protocol list is loaded by ProtocolHelper and delivered through the listener.
        ProtocolHelper.loadProtocolList(acitvity, iProtocolListener);
    }

    /**
     * 切换语言设置
     *
     * @param languageStatus 语言类型
     */
    public static void changeLanguage(Context context, int languageStatus) {
        Logger.d("out..changeLanguage...languageStatus:" + languageStatus);
        // The pending-sync flag is raised before the language is applied, so it is already set
        // while applyLanguage runs.
        LanguageHelper.pendingLanguageSync = true;
        LanguageHelper.applyLanguage(context, languageStatus);
    }

    public static Config getConfig() {
        // Returns the shared instance itself, so changes made through it affect every later login
        // call.
        return config;
    }

    public static Context updateResources(Context context) {
        // Returns a context that LanguageHelper has wrapped with the chosen locale.
        return LanguageHelper.wrapContextWithLocale(context);
    }

    public static void initLanguageConfig(Context context){
        // Registers LanguageHelper's lifecycle callbacks through the given context.
        LanguageHelper.registerLifecycleCallbacks(context);
    }

    /**
     * 显示客服页面
     */
    public static void showKfView(Activity context) {
        // An empty customer-service URL means the page is off: only a log line is written and
        // KFActivity is not opened.
        if (TextUtils.isEmpty(Global.getInstance().getKfUrl())) {
            Log.d("hgsdk", "kf swith not open .");
            return;
        }
        Intent intent = new Intent(context, KFActivity.class);
        context.startActivity(intent);
    }

    /**
     * 上传问题日志
     */
    public static void uploadIssues(Activity context) {
        try {
            // Logs are handed back through a callback. The payload built there is sent through
            // FullBuryUtil, and any error while building or sending is dropped.
            LogStore.getInstance(context).loadLogs(context, logs -> {
                try {
                    org.json.JSONObject data = new org.json.JSONObject();
                    // Payload shape: action "log", name "global_log", and a data array with one
                    // object per stored log holding its timestamp, tag, message and level.
                    data.put("action", "log");
                    data.put("name", "global_log");
                    org.json.JSONArray messages = new org.json.JSONArray();
                    for (LogBean logBean : logs) {
                        org.json.JSONObject m = new org.json.JSONObject();
                        m.put("timestamp", logBean.getTimeStamp());
                        m.put("tag", logBean.getTag());
                        m.put("message", logBean.getMessage());
                        m.put("level", logBean.getLevel());
                        messages.put(m);
                    }
                    data.put("data", messages);
                    FullBuryUtil.buryPoints(context, data);
                } catch (Throwable ignored) {

                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * 开启统计分析模块
     * 参数为android.app.Application或android.content.Context
     */
    public static void startAnalyze(final Context context, String configName) {
        DataAnalyzeUtils.startDataAnalyze(context, configName);
        // The top-activity holder is registered only when an Application is passed; a plain
        // Context starts analytics alone.
        if (context instanceof Application) {
            TopActivityHolder.register((Application) context);
        }
    }

    /**
     * 获取设备id，带IResultListener回调
     */
    public static String getDeviceID(Context context, IResultListener listener) {
        // Returns a value straight away and also passes the listener to DeviceUtils.
        return DeviceUtils.getDeviceId2(context, listener);
    }

    /**
     * 三方平台分享.
     *
     * @param activity
     * @param info
     */
    public static void shareThirdPlatform(Activity activity, final ShareInfo info, OnResultListener listener) {
        // info is dereferenced for this log line, so a null ShareInfo throws here.
        Logger.d("SDKManager#share...:" + info.toString());

        // Only type 2 whose image path is an http URL pointing at an image is downloaded first;
        // everything else is dispatched as given. Example: type 2 with an http path ending in a
        // png file name goes through ImageDownloader, while a local path goes straight to
        // dispatchShare.
        if (info.getType() == 2 && ImageDownloader.isHttpUrl(info.getImagePath()) && ImageDownloader.isImageUrl(info.getImagePath())) {
            ImageDownloader.DownloadCallback downloadCallback = new ImageDownloader.DownloadCallback() {
                @Override
                public void onSuccess(String localImagePath) {
                    Logger.d("downloadImage localImagePath: " + localImagePath);
                    // The remote address moves into url and the local file path replaces
                    // imagePath, so platform helpers get both.
                    info.setUrl(info.getImagePath());
                    info.setImagePath(localImagePath);
                    try {
                        // If decoding fails, the share is still dispatched, just without a bitmap.
                        Bitmap bitmap = BitmapFactory.decodeFile(localImagePath);
                        if (bitmap != null) {
                            info.setBitmap(bitmap);
                        } else {
                            Logger.d("bitmap is null");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dispatchShare(activity, info, listener);
                }

                @Override
                public void onError(String error) {
                    Logger.d("downloadImage error: " + error);
                    if (listener != null) {
                        // A failed download reports -2 with the error through Global's share
                        // result builder and never reaches dispatchShare.
                        listener.onResult(Global.getInstance().buildShareRetParams(-2, error));
                    }
                }
            };
            ImageDownloader.download(activity, info.getImagePath(), downloadCallback);
        } else {
            dispatchShare(activity, info, listener);
        }
    }

    private static void dispatchShare(Activity activity, final ShareInfo info, OnResultListener listener) {
        // Chooses the platform helper by numeric platform code. Each helper gets the same info and
        // listener.
        switch (info.getPlatform()) {
            case 30004:
                TwitterUtil.shareTwitter(activity, info, listener);
                break;
            case 30010:
                KaKaoUtil.share(activity, info, listener);
                break;
            case 30009:
                LunoLoftUtil.share(activity, info, listener);
                break;
            case 30002:
                FBUtil.share(activity, info, listener);
                break;
            case 30003:
                TwitterUtil.shareTwitterFriends(activity, info, listener);
                break;
            case 30005:
                InstagramUtil.share(activity, info, listener);
                break;
            case 30006:
                TikTokUtil.shareSystem(activity, info, listener);
                break;
            case 30011:
                DiscordUtil.share(activity, info, listener);
                break;
            default:
                // An unknown platform code does nothing, and the listener is never called.
                break;
        }
    }

    /**
     * 三方绑定信息查询
     */
    public static void checkBindStatus(Activity activity, OnResultListener onResultListener) {
        // A null listener skips the query, since the listener is its only output.
        if (onResultListener == null) {
            return;
        }
        Logger.d("SDKManager check bind status ...");
        LoginNoUiManager.queryAccountBindStatus(activity, onResultListener);
    }
}
