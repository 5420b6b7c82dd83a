/*
 * The facade's calls go three ways: config getters read SdkConfig, jobs and Activity hooks go to
 * the channel that SdkManager holds as its factory base, and listeners and the user sit in static
 * fields. huLogin is the only place that sets the user: after the channel's login the backend
 * verifies it, and on success the user is stored on the main thread before the game's listener
 * hears of it. logout and clearUserInfo drop the user again. Deep link data is stored in onCreate
 * and onNewIntent, then posted after a role submit, a new intent or a verified login.
 */
package com.ralsatec;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ralsatec.base.IFactoryBase;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.compat.BSchemeHelper2;
import com.ralsatec.compat.ClipboardHelper;
import com.ralsatec.compat.CompatHelper;
import com.ralsatec.compat.PayCompat;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.http.HttpApi;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.listener.IAccountDeleteListener;
import com.ralsatec.listener.IAccountUnCancellationListener;
import com.ralsatec.listener.IExitListener;
import com.ralsatec.listener.IExtendListener;
import com.ralsatec.listener.IGlobalBindStateListener;
import com.ralsatec.listener.IInitListener;
import com.ralsatec.listener.IKickListener;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.ILogoutListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.utils.RoleManager;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.UiUtils;

import org.json.JSONObject;

/**
 * The facade that a game calls: the framework config, the listeners for every result, the jobs and
 * the Activity hooks. Listeners and the user are kept once per process, so that a brand facade that
 * extends this one (TorsaTo) shares them.
 */
public class RalsaTec {
    private static final String TAG = "frameLib.RalsaTec";

    /**
     * volatile, so that the double-checked lock in getInstance hands other threads a fully built
     * instance and not a half-constructed one.
     */
    private static volatile RalsaTec instance;

    /**
     * Each setter below replaces the one stored listener, so a second set wins; every field stays
     * null until the game sets it.
     */
    private static IInitListener initListener;
    private static IExitListener exitListener;
    private static ILoginListener loginListener;
    private static ILoginListener switchAccountListener;
    private static ILogoutListener logoutListener;
    private static IPayListener payListener;
    private static IKickListener kickListener;
    private static IAccountDeleteListener accountDeleteListener;
    private static IExtendListener extendListener;
    private static IAccountUnCancellationListener accountUnCancellationListener;
    private static IGlobalBindStateListener globalBindStateListener;
    private static ILoginListener preTokenListener;
    /**
     * Written on the main thread in huLogin's success path and set to null by logout and
     * clearUserInfo; onResume reads it to decide whether a clipboard command can run at once.
     */
    private static UserInfo userInfo;

    /**
     * Protected so that a subclass can be built; getInstance builds only a plain RalsaTec, and a
     * subclass keeps its own instance while sharing the static fields.
     */
    protected RalsaTec() {
    }

    public static RalsaTec getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (RalsaTec.class) {
                if (instance == null) {
                    instance = new RalsaTec();
                }
            }
        }
        return instance;
    }

    // ---------------------------------------------------------- config

    /** The channel code name; "" until the config is loaded. */
    public String getCcn() {
        // The value comes from the config that HotfixSdk.onAttachBaseContext loads before anything
        // else.
        return SdkConfig.getInstance().getProperty("ccn");
    }

    public String getChannelId() {
        return SdkConfig.getInstance().getProperty("channel_id");
    }

    public String getCii() {
        return SdkConfig.getInstance().getProperty("cii");
    }

    /** A custom param of the channel; "" for an absent key. */
    public String getCustomParams(String key) {
        // Reads any key of the same config, so getCustomParams("channel_id") returns the same
        // value as getChannelId().
        return SdkConfig.getInstance().getProperty(key);
    }

    public boolean isPureVersion() {
        return CompatHelper.getInstance().isPureVersion();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /** The channel's logout, the SDK's own too (an expired token), drops the user. */
    public void clearUserInfo() {
        userInfo = null;
    }

    public IInitListener getInitListener() {
        return initListener;
    }

    public void setInitListener(IInitListener listener) {
        initListener = listener;
    }

    public IExitListener getExitListener() {
        return exitListener;
    }

    public void setExitListener(IExitListener listener) {
        exitListener = listener;
    }

    public ILoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(ILoginListener listener) {
        loginListener = listener;
    }

    public ILoginListener getSwitchAccountListener() {
        return switchAccountListener;
    }

    public void setSwitchAccountListener(ILoginListener listener) {
        switchAccountListener = listener;
    }

    public ILogoutListener getLogoutListener() {
        return logoutListener;
    }

    public void setLogoutListener(ILogoutListener listener) {
        logoutListener = listener;
    }

    public IPayListener getPayListener() {
        return payListener;
    }

    public void setPayListener(IPayListener listener) {
        payListener = listener;
    }

    public IKickListener getKickListener() {
        return kickListener;
    }

    public void setKickListener(IKickListener listener) {
        kickListener = listener;
    }

    public IAccountDeleteListener getAccountDeleteListener() {
        return accountDeleteListener;
    }

    public void setAccountDeleteListener(IAccountDeleteListener listener) {
        accountDeleteListener = listener;
    }

    public IExtendListener getExtendListener() {
        return extendListener;
    }

    public void setExtendListener(IExtendListener listener) {
        extendListener = listener;
    }

    public IAccountUnCancellationListener getAccountUnCancellationListener() {
        return accountUnCancellationListener;
    }

    public void setAccountUnCancellationListener(IAccountUnCancellationListener listener) {
        accountUnCancellationListener = listener;
    }

    public IGlobalBindStateListener getGlobalBindStateListener() {
        return globalBindStateListener;
    }

    public void setGlobalBindStateListener(IGlobalBindStateListener listener) {
        globalBindStateListener = listener;
    }

    public ILoginListener getPreTokenListener() {
        return preTokenListener;
    }

    public void setPreTokenListener(ILoginListener listener) {
        preTokenListener = listener;
    }

    // ---------------------------------------------------------- jobs

    private static IFactoryBase channel() {
        // The channel is the factory that HotfixSdk built from the factory_class key; every job
        // and hook below goes through it.
        return SdkManager.getInstance().getFactoryBase();
    }

    public void init(Activity activity) {
        channel().getSdk().init(activity);
    }

    public void login(Activity activity) {
        channel().getUser().login(activity);
    }

    public void logout(Activity activity) {
        // The user is dropped before the channel is asked to log out, so getUserInfo returns null
        // while the channel's logout is still running.
        userInfo = null;
        channel().getUser().logout(activity);
    }

    /** Type 1 is the role's entry into the game. */
    public void submitRoleInfo(Activity activity, RoleInfo roleInfo, int type) {
        // The role is made current and saved before the channel hears of it; then the waiting
        // start schemes are posted with this Activity.
        SdkManager.getInstance().setCurrentRole(roleInfo);
        RoleManager.getInstance().saveRole(roleInfo);
        channel().getUser().submitRoleInfo(activity, roleInfo, type);
        BSchemeHelper2.getInstance().postStartScheme(activity);
    }

    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        // Pay goes through PayCompat and not straight to the channel's IPayBase.
        PayCompat.pay(activity, orderInfo, roleInfo);
    }

    public void exit(Activity activity) {
        channel().getSdk().exit(activity);
    }

    /** When false, the game shows its own exit dialog. */
    public boolean isChannelHasExitDialog() {
        return channel().getSdk().isChannelHasExitDialog();
    }

    public String getChannelVersion() {
        return channel().getSdk().getChannelVersion();
    }

    public boolean callExtendApi(Activity activity, int what) {
        return channel().getSdk().callExtendApi(activity, what);
    }

    public boolean callExtendApiNew(int what, Object... params) {
        return channel().getSdk().callExtendApiNew(what, params);
    }

    /**
     * The framework's login step after the channel's: the backend checks the channel's user, then the
     * listener gets it, and link or clipboard commands that wait for a login run.
     */
    public static void huLogin(final Activity activity, final UserInfo user, final ILoginListener listener) {
        IFactoryBase channel = channel();
        // Without a channel factory the backend check still runs, with null channel params.
        String channelParams = channel == null ? null : channel.getUser().getChannelLoginParams();
        HttpApi.getInstance().verifyLogin(user, channelParams, new ICommonListener() {
            @Override
            public void onSuccess(int code, String body) {
                JSONObject data = HttpApi.data(body);
                // The backend's uid and token replace the channel's, and an absent key keeps the
                // old value: data {"uid":"42"} sets uid to 42 and leaves the token as it was.
                user.setUid(data.optString("uid", user.getUid()));
                user.setToken(data.optString("token", user.getToken()));
                // The user is stored before the listener and the pending commands run, so
                // handleClipData finds a logged-in user; all three run on the main thread.
                UiUtils.runOnMainThread(() -> {
                    userInfo = user;
                    listener.onSuccess(user);
                    BSchemeHelper2.getInstance().postStartCacheScheme(activity);
                    ClipboardHelper.getInstance().handleClipData(activity);
                });
            }

            @Override
            public void onFailed(int code, String body) {
                Log.d(TAG, "huLogin failed " + code + " " + body);
                // On failure no user is stored, and the listener gets the response body as its
                // message, on the main thread.
                UiUtils.runOnMainThread(() -> listener.onFailed(body));
            }
        });
    }

    // ---------------------------------------------------------- Activity hooks

    public void onCreate(Activity activity) {
        channel().getLifecycle().onCreate(activity);
        // Only stores the launch intent's link data, which may be null; it is posted later, after
        // a role submit or a verified login.
        BSchemeHelper2.getInstance().putDeepLinkData(activity.getIntent().getData());
    }

    public void onStart(Activity activity) {
        channel().getLifecycle().onStart(activity);
    }

    /** Also takes a clipboard command that a web page left for the game. */
    public void onResume(Activity activity) {
        // The channel's hook runs first; the clipboard step after it cannot stop it.
        channel().getLifecycle().onResume(activity);
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // Only the first item's text is read; an empty clipboard, no items or a non-text item
            // skips the whole step.
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                ClipboardHelper.getInstance().checkLegalClipData(clip.getItemAt(0).getText().toString());
                // checkLegalClipData judges the text, and isPendingClip reports whether it left a
                // command waiting.
                if (ClipboardHelper.getInstance().isPendingClip()) {
                    // clearPrimaryClip exists only from API 28, so older devices keep the clip and
                    // the same text is read again on the next resume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        clipboard.clearPrimaryClip();
                    }
                    // Without a user the command stays pending; huLogin's success path runs
                    // handleClipData once the login is verified.
                    if (userInfo != null) {
                        ClipboardHelper.getInstance().handleClipData(activity);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a missing clipboard service, is only logged, so onResume
            // still returns normally.
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public void onPause(Activity activity) {
        channel().getLifecycle().onPause(activity);
    }

    public void onStop(Activity activity) {
        channel().getLifecycle().onStop(activity);
    }

    public void onDestroy(Activity activity) {
        channel().getLifecycle().onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        channel().getLifecycle().onRestart(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        channel().getLifecycle().onNewIntent(activity, intent);
        // The new intent's link data is stored and posted at once, while onCreate only stores it.
        BSchemeHelper2.getInstance().putDeepLinkData(intent.getData());
        BSchemeHelper2.getInstance().postStartScheme(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        channel().getLifecycle().onActivityResult(activity, requestCode, resultCode, data);
    }
}
