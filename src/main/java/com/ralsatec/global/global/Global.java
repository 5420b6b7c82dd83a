/*
 * Process-wide singleton that keeps the SDK session: the current login result, one-shot or
 * long-lived result listeners for login, bind, pay, logout, account deletion, pre-token and share,
 * and many display switches and links that the UI reads. A login starts with resetForStartLogin,
 * which clears the session and stores the listener. setLoginResult later stores the session, and
 * the notice methods pack state and user fields into an Intent. Every login notice ends in
 * noticeLoginResult(listener, intent), which clears the START_LOGIN step and the login rate limit.
 * Successful logins rewrite the cached history list under "loginSwitchAccount", with the newest
 * user appended last. Pay and bind listeners are dropped after their final result.
 */
package com.ralsatec.global.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsatec.global.Config;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.MarketUtils;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.TopActivityHolder;
import com.ralsatec.global.config.ConfigHolder;
import com.ralsatec.global.deep.DeepSpUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.loginstep.LoginStep;
import com.ralsatec.global.loginstep.LoginStepRegistry;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.listener.LoginDlgShowListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.LoginHistoryNewDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most members are plain field accessors on one shared instance, so a flag set by any caller is
 * seen by every later reader; apart from the volatile instance and the atomic flags, nothing here
 * is synchronized.
 */
public class Global {

    /**
     * Only ever holds an application-level context, set through setApplicationContext; it stays
     * null until then, and the string-resource notice, preference writes and analytics calls all
     * read it.
     */
    private Context applicationContext;
    private LoginDlgShowListener loginDlgShowListener;
    /**
     * Login listener fed by noticeNoUiResult, noticeLoginResult() and
     * noticeLoginResultWithoutSuccess; unlike the pay and bind listeners it is never cleared after
     * delivery, so it keeps receiving results until replaced.
     */
    private OnResultListener onLoginListener;
    /**
     * One-shot bind listener: noticeBindResult clears it in its finally block, and noticeLogout
     * also drops it when a logout listener is set.
     */
    private OnResultListener onBindListener;
    private OnResultListener logoutListener;
    private HashMap<String, Boolean> protocolStateMap;
    private HashMap<String, Object> protocolMap;
    /**
     * 预登录监听
     */
    private OnResultListener onPreTokenListener;

    /**
     * Current session; a non-null value is all isLogin checks, and logout, loginOut and
     * resetForStartLogin set it back to null.
     */
    private LoginResult loginResult;
    private OnResultListener onPayListener;
    private String userAgrUrl;
    private String privacyAgrUrl;
    private String ruleAgrUrl;
    private String fbFansPage;
    private String logoutUrl;
    private String helpEmail;
    private String helpTell;
    /**
     * Pending bind result built by saveBindResult, only while a bind listener is waiting;
     * noticeBindResult delivers and clears it.
     */
    private Intent bindResult;
    private OnResultListener onBindEmailListener;
    private boolean loginQuickly;
    private boolean showEmailLogin;
    private boolean showDiscord;
    private String refundFixOrderId;
    private boolean showVKID;

    public boolean isShowDiscord() {
        return showDiscord;
    }

    public void setShowDiscord(boolean showDiscord) {
        this.showDiscord = showDiscord;
    }

    private boolean showTikTok;

    public boolean isShowTikTok() {
        return showTikTok;
    }

    public void setShowTikTok(boolean showTikTok) {
        this.showTikTok = showTikTok;
    }

    public boolean isShowEmailLogin() {
        return showEmailLogin;
    }

    public void setShowEmailLogin(boolean showEmailLogin) {
        this.showEmailLogin = showEmailLogin;
    }

    public boolean isLoginQuickly() {
        return loginQuickly;
    }

    public void setLoginQuickly(boolean loginQuickly) {
        this.loginQuickly = loginQuickly;
    }

    public String getFbFansPage() {
        return fbFansPage;
    }

    public void setFbFansPage(String fbFansPage) {
        this.fbFansPage = fbFansPage;
    }

    private boolean enableUnbind;
    private boolean kfSwitch;
    private String kfUrl;

    public boolean isKfSwitch() {
        return kfSwitch;
    }

    public void setKfSwitch(boolean kfSwitch) {
        this.kfSwitch = kfSwitch;
    }

    public String getKfUrl() {
        return kfUrl;
    }

    public void setKfUrl(String kfUrl) {
        this.kfUrl = kfUrl;
    }

    public boolean isEnableUnbind() {
        return enableUnbind;
    }

    public OnResultListener getOnBindEmailListener() {
        return onBindEmailListener;
    }

    public void setOnBindEmailListener(OnResultListener onBindEmailListener) {
        this.onBindEmailListener = onBindEmailListener;
    }

    public String getHelpEmail() {
        return helpEmail;
    }

    public void setHelpEmail(String helpEmail) {
        this.helpEmail = helpEmail;
    }

    public String getHelpTell() {
        return helpTell;
    }

    public void setHelpTell(String helpTell) {
        this.helpTell = helpTell;
    }

    private OnResultListener onDeleteAccountListener;
    private OnResultListener onDeleteAccount2Listener;
    private RoleInfo roleInfoResult;
    /**
     * A login result of a different type from the session field above; this class only stores and
     * returns it.
     */
    private com.ralsatec.global.third.domain.LoginResult unRegLoginResult;
    /**
     * Share callback fired once on the next onResume after setShareCallback.
     */
    private OnResultListener mSystemShareCallback;
    private boolean showAccount;

    /**
     * Defaults to false; when false, noticeNoUiResult runs its first-launch check that may hide
     * the tourist entry.
     */
    private boolean showTouristButton = false;
    private boolean showLoginSwitch;
    /**
     * Public flag that is true from setShareCallback until the next onResume consumes it.
     */
    public final AtomicBoolean shareAtomic = new AtomicBoolean(false);
    private boolean showPlayGame;
    private boolean showQk;
    private boolean showFb;
    private boolean showGameWith;    //gamewith
    private boolean showTwitter;
    private boolean showLine;
    private boolean showOPPOLogin;
    private boolean showHmsLogin;
    private boolean showRegister;
    private boolean showGp;
    /**
     * Kept apart from loginResult; no other method of this class reads it.
     */
    private LoginResult ourLoginResult;
    private boolean showUname;
    private boolean showHelpDialog;
    private boolean forceBindEmail = false;
    private boolean showLoginBind;
    private boolean showMailBindCenter = false;
    private boolean showProtocol;

    /**
     * These four switches default to true, whereas the other display switches start false.
     */
    private boolean device_m = true;
    private boolean recovery_user = true;
    private boolean deletion_user = true;
    private boolean access_control = true;

    private boolean useAgeVerify = false;
    /**
     * Map built by setCpUserInfo; logout and loginOut reset it to null.
     */
    private Map<String, String> cpUserInfo;

    /**
     * Volatile so that the double-checked lock in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile Global instance;

    /**
     * One-shot flag: setIsLoginClose raises it, and isLoginClose reads and lowers it in one atomic
     * step.
     */
    private AtomicBoolean mLoginClose = new AtomicBoolean(false);
    private String preToken;
    private IStatusListener statusListener;

    /**
     * The lock is taken only while the instance is still null; the second null check inside it
     * keeps two racing threads from each creating an instance.
     */
    public static Global getInstance() {
        if (instance == null) {
            synchronized (Global.class) {
                if (instance == null) {
                    instance = new Global();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when no config has been set, rather than failing.
     */
    public boolean isPureUSDKVersion() {
        return getConfig() != null && getConfig().isPureUSDKVersion();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Config and the ids below live in ConfigHolder, so these getters and setConfig simply
     * delegate to it.
     */
    public Config getConfig() {
        return ConfigHolder.getConfig();
    }

    public String getGameId() {
        return ConfigHolder.getGameId();
    }

    public String getProductKey() {
        return ConfigHolder.getProductKey();
    }

    public String getProductCode() {
        return ConfigHolder.getProductCode();
    }

    public String getProjectId() {
        return ConfigHolder.getProjectId();
    }

    public Map<String, Object> getThirdConfig() {
        return ConfigHolder.getThirdConfig();
    }

    /**
     * Reads roles stored by saveRoleInfo through the given context, not through the stored field
     * of the same name.
     */
    public List<RoleInfo> getRoleInfoList(Context applicationContext) {
        return DeepSpUtils.getAllDeepRoleInfo(applicationContext);
    }

    /**
     * Returns null when no config is set yet.
     */
    public String getChannelId() {
        String cid = null;
        if (getConfig() != null)
            cid = getConfig().getChannelId();
        return cid;
    }

    public String getChannelImageId() {
        String imgId = null;
        if (getConfig() != null)
            imgId = getConfig().getChannelImageId();
        return imgId;

    }

    public IStatusListener getStatusListener() {
        return statusListener;
    }

    public OnResultListener getLoginListener() {
        return onLoginListener;
    }

    public LoginResult getLoginResult() {
        return this.loginResult;
    }

    /**
     * Both null and empty count as no pre-token.
     */
    public boolean hasPreToken() {
        boolean hasPreToken = !TextUtils.isEmpty(preToken);
        return hasPreToken;
    }

    public void setPreToken(String preToken) {
        this.preToken = preToken;
    }

    /**
     * Only checks that a session object is stored; it says nothing about whether its token is
     * still valid.
     */
    public boolean isLogin() {
        return this.loginResult != null;
    }

    public LoginResult getOurLoginResult() {
        return ourLoginResult;
    }

    public void setOurLoginResult(LoginResult ourLoginResult) {
        this.ourLoginResult = ourLoginResult;
    }

    /**
     * When a bind listener waits but no result was saved, a result with state -1, null msg and
     * userType 0 is saved first, so the listener always gets an Intent. The finally block clears
     * the result and the listener even if onResult throws, so each bind listener fires at most
     * once. With no listener, any leftover result is still cleared.
     */
    public void noticeBindResult() {
        try {
            if (onBindListener != null) {
                if (bindResult == null) {
                    saveBindResult(-1, null, 0);
                }
                onBindListener.onResult(bindResult);
            }
        } finally {
            bindResult = null;
            onBindListener = null;
        }
    }

    /**
     * Does nothing without a bind listener, so a result saved before setOnBindListener is lost;
     * otherwise it replaces any earlier saved result.
     */
    public void saveBindResult(int state, String msg, int userType) {
        if (onBindListener != null) {
            bindResult = new Intent();
            bindResult.putExtra("state", state);
            bindResult.putExtra("msg", msg);
            bindResult.putExtra("userType", userType);
        }
    }

    /**
     * Saves, then delivers at once through the no-argument overload, which also clears the
     * listener.
     */
    public void noticeBindResult(int state, String msg, int userType) {
        saveBindResult(state, msg, userType);
        noticeBindResult();
    }

    /**
     * Uses userType 21 both for the saved bind result and for the email listener. The saved bind
     * result is not delivered here; it stays pending for a later noticeBindResult. The email
     * listener is cleared in finally, even if it throws.
     */
    public void noticeBindEmailResult(int state, String msg) {
        try {
            saveBindResult(state, msg, 21);
            if (onBindEmailListener != null) {
                Intent intent = new Intent();
                intent.putExtra("state", state);
                intent.putExtra("msg", msg);
                intent.putExtra("userType", 21);
                onBindEmailListener.onResult(intent);
            }
        } finally {
            onBindEmailListener = null;
        }
    }

    /**
     * The id is first mapped through ResUtils.id before the string is read, so applicationContext
     * must already be set.
     */
    public void notifyResult(OnResultListener listener, int state, int resId) {
        int k = ResUtils.id(applicationContext, resId);
        notifyResult(listener, state, applicationContext.getString(k));
    }

    /**
     * Error notices carry only state and msg, but they still go through
     * noticeLoginResult(listener, intent), so step and rate-limit cleanup happen for them too.
     */
    public void notifyResult(OnResultListener listener, int state, String msg) {
        Intent intent = new Intent();
        intent.putExtra("state", state);
        intent.putExtra("msg", msg);
        noticeLoginResult(listener, intent);
    }

    /**
     * The session is cleared first; with a null result setLoginResult skips its analytics, so it
     * does not matter that the context may not be set yet. Returns this so calls can be chained.
     */
    public Global resetForStartLogin(Context applicationContext, OnResultListener onLoginListener) {
        setLoginResult(null);
        setApplicationContext(applicationContext);
        setOnLoginListener(onLoginListener);
        return this;
    }

    /**
     * Delivery needs both a listener and an intent. The START_LOGIN step removal and the LOGIN
     * rate-limit reset always run, so a new login can start even when nobody was notified.
     */
    public void noticeLoginResult(OnResultListener listener, Intent intent) {
        if (listener != null) {
            if (intent != null) {
                listener.onResult(intent);
            }
        }
        LoginStepRegistry.getInstance().remove(LoginStep.START_LOGIN);
        RateLimiter.resetLimit(RateLimiter.RateAction.LOGIN);
    }

    public Global setShowPlayGame(boolean showPlayGame) {
        this.showPlayGame = showPlayGame;
        return this;
    }

    public Global setShowRegister(boolean showRegister) {
        this.showRegister = showRegister;
        return this;
    }

    public Global setShowGp(boolean showGp) {
        this.showGp = showGp;
        return this;
    }

    public Global setShowTwitter(boolean showTwitter) {
        this.showTwitter = showTwitter;
        return this;
    }

    public void setShowGameWith(boolean showGameWith) {
        this.showGameWith = showGameWith;
    }

    public Global setShowFb(boolean showFb) {
        this.showFb = showFb;
        return this;
    }

    public Global setShowQk(boolean showQk) {
        this.showQk = showQk;
        return this;
    }

    public Global setShowAccount(boolean showAccount) {
        this.showAccount = showAccount;
        return this;
    }


    public Global setShowLine(boolean showLine) {
        this.showLine = showLine;
        return this;
    }

    public Global setShowHelpDialog(boolean showHelpDialog) {
        this.showHelpDialog = showHelpDialog;
        return this;
    }

    public Global setShowUname(boolean showUname) {
        this.showUname = showUname;
        return this;
    }

    public Global setShowLoginBind(boolean showLoginBind) {
        this.showLoginBind = showLoginBind;
        return this;
    }

    public Global setShowProtocol(boolean showProtocol) {
        this.showProtocol = showProtocol;
        return this;
    }

    public boolean isShowPlayGame() {
        return showPlayGame;
    }

    public boolean isShowQk() {
        return showQk;
    }

    public boolean isShowGp() {
        return showGp;
    }

    public boolean isShowGameWith() {
        return showGameWith;
    }

    public boolean isShowTwitter() {
        return showTwitter;
    }

    public boolean isShowFb() {
        return showFb;
    }

    public boolean isShowRegister() {
        return showRegister;
    }

    public boolean isShowAccount() {
        return showAccount;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public boolean isShowOPPOLogin() {
        return showOPPOLogin;
    }

    public boolean isShowUname() {
        return showUname;
    }

    public boolean isShowLoginBind() {
        return showLoginBind;
    }

    public boolean isShowProtocol() {
        return showProtocol;
    }

    public Global setShowOPPOLogin(boolean showOPPOLogin) {
        this.showOPPOLogin = showOPPOLogin;
        return this;
    }

    public Global setShowHmsLogin(boolean showHmsLogin) {
        this.showHmsLogin = showHmsLogin;
        return this;
    }

    public boolean isShowHmsLogin() {
        return showHmsLogin;
    }

    /**
     * Logout Intents use the "code" key rather than "state". A pending bind listener is dropped
     * only when a logout listener exists.
     */
    public void noticeLogout(int code, String msg) {

        if (logoutListener != null) {
            Intent intent = new Intent();
            intent.putExtra("code", code);
            intent.putExtra("msg", msg);
            logoutListener.onResult(intent);
            if (onBindListener != null) {
                onBindListener = null;
            }
        }
    }

    public void setLogoutListener(OnResultListener listener) {
        logoutListener = listener;
    }


    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }


    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setShowLoginSwitch(boolean showLoginSwitch) {
        this.showLoginSwitch = showLoginSwitch;
    }

    public void setShowMailBindCenter(boolean showMailBindCenter) {
        this.showMailBindCenter = showMailBindCenter;
    }

    public void setRefundFixOrderId(String refundFixOrderId) {
        this.refundFixOrderId = refundFixOrderId;
    }

    public void setDevice_m(boolean device_m) {
        this.device_m = device_m;
    }

    public boolean isDevice_m() {
        return device_m;
    }

    public void setForceBindEmail(boolean forceBindEmail) {
        this.forceBindEmail = forceBindEmail;
    }

    public boolean isShowMailBindCenter() {
        return showMailBindCenter;
    }

    public boolean isForceBindEmail() {
        return forceBindEmail;
    }

    public HashMap<String, Object> getProtocolMap() {
        return protocolMap;
    }

    public void setProtocolMap(HashMap<String, Object> protocolMap) {
        this.protocolMap = protocolMap;
    }

    public HashMap<String, Boolean> getProtocolStateMap() {
        return protocolStateMap;
    }

    public void setProtocolStateMap(HashMap<String, Boolean> protocolStateMap) {
        this.protocolStateMap = protocolStateMap;
    }

    public boolean isShowHelpDialog() {
        return showHelpDialog;
    }

    public boolean isShowVKID() {
        return showVKID;
    }

    public void setShowVKID(boolean showVKID) {
        this.showVKID = showVKID;
    }

    public Global setLoginDlgShowListener(LoginDlgShowListener loginDlgShowListener) {
        this.loginDlgShowListener = loginDlgShowListener;
        return this;
    }

    public void noticeLoginDialogShow(Boolean isShow) {
        if (loginDlgShowListener != null) {
            loginDlgShowListener.onResult(isShow);
        }
    }

    /**
     * Does nothing when no login listener is set. Without a session, the Intent carries only state
     * and msg and nothing is recorded. With a session it adds the user fields, and on status 0 it
     * saves the suid, refreshes the account history and may run the first-launch check. Analytics
     * get result code "1" for status 0, else "0", and a null msg is replaced by that code.
     * Example: status -2 with msg null reports "0" and "0".
     */
    public void noticeNoUiResult(int status, String msg) {
        if (onLoginListener != null) {
            Intent intent = new Intent();
            intent.putExtra("state", status);
            intent.putExtra("msg", msg);
            if (loginResult != null) {
                intent.putExtra("uid", loginResult.getSuid());//suid
                intent.putExtra("token", loginResult.getAccessToken());//token
                intent.putExtra("userType", loginResult.getLoginType());//根据userType判断渠道
                intent.putExtra("pwdStatus", loginResult.getPwdStatus());
                intent.putExtra("firstLogin", loginResult.isFirstLogin());
                intent.putExtra("krd_data", loginResult.getLoginJsonString());//krd_data
                Logger.d("hgsdk", "noticeLoginResult status:" + status + ",loginType:" + loginResult.getLoginType()
                        + ",pwdStatus:" + loginResult.getPwdStatus());
                if (status == 0) {
                    //登录成功，保存suid
                    LoginHelper.saveLoginSuid(applicationContext, loginResult);
                    //处理account缓存
                    updateLoginUserCache();
                    // Read after the suid save and cache update above; an empty value together
                    // with a non-tourist login type is what leads to hiding the tourist entry.
                    String suid = ConfigUtil.getSuid(applicationContext, getInstance().getGameId());
                    if (!getInstance().isShowTouristButton()) {
                        int isfirst =
                                ConfigUtil.readConfigFromSharedPreferences(applicationContext, "hgIsFirstLaunch", 0);
                        Logger.d("hgsdk", "noticeLoginResult isFirstLaunch:" + isfirst);
                        // The stored value defaults to 0 and is written as 1 right after the
                        // check, so this block runs once per install and only when the tourist
                        // button is hidden.
                        if (isfirst == 0) {
                            if (loginResult.getLoginType() != ThirdChannel.TOURIST.getValueInt()
                                    && TextUtils.isEmpty(suid)) {
                                Logger.d("hgsdk", "isFirstLaunch if write and set");
                                CommonUtils.setHideTourist();
                            }
                            ConfigUtil.writeConfig2SharedPreferences(applicationContext, "hgIsFirstLaunch", 1);
                        }
                    }
                }
                String tag = "1";
                String loginResultType = tag;
                if (status != 0) {
                    loginResultType = "0";
                }
                if (msg == null) {
                    msg = loginResultType;
                }
                DataAnalyzeUtils.loginUserAccount(applicationContext, tag, ThirdChannel.getLoginType(loginResult.getLoginType()), "0",
                        loginResultType, msg);
            }
            noticeLoginResult(onLoginListener, intent);
        }
    }

    /**
     * Reports state -1 as a cancel when there is no session, otherwise state 0 with uid, token,
     * userType and firstLogin. Unlike noticeNoUiResult it adds no pwdStatus or JSON data and does
     * not touch the account history.
     */
    public void noticeLoginResult() {
        Logger.d("hgsdk", "noticeLoginResult");
        if (onLoginListener != null) {
            Intent intent = new Intent();
            String logintag = "1";
            if (loginResult == null) {
                intent.putExtra("state", -1);
                DataAnalyzeUtils.loginUserAccount(applicationContext, logintag, "", "0", "0", "cancel");
            } else {
                intent.putExtra("state", 0);   //登录状态，0成功，-1取消
                intent.putExtra("uid", loginResult.getSuid());//suid
                intent.putExtra("token", loginResult.getAccessToken());//token
                intent.putExtra("userType", loginResult.getLoginType());//根据userType判断渠道
                intent.putExtra("firstLogin", loginResult.isFirstLogin());
                DataAnalyzeUtils.loginUserAccount(applicationContext, logintag, ThirdChannel.getLoginType(loginResult.getLoginType()),
                        "0", "1", "success");
            }
            this.noticeLoginResult(onLoginListener, intent);
        }
    }

    /**
     * The Intent carries only the given code. The analytics record uses an empty login type and
     * descField as its message.
     */
    public void noticeLoginResultWithoutSuccess(int rescode, String descField) {

        if (onLoginListener != null) {
            Intent intent = new Intent();
            intent.putExtra("state", rescode);
            String logintag = "1";
            DataAnalyzeUtils.loginUserAccount(applicationContext, logintag, "", "0", "0", descField);
            this.noticeLoginResult(onLoginListener, intent);
        }
    }

    public Global setOnPreTokenListener(OnResultListener p_OnPreTokenListener) {
        this.onPreTokenListener = p_OnPreTokenListener;
        return this;
    }

    /**
     * Builds the same state 0 or -1 Intent as noticeLoginResult(). On success it also refreshes
     * the account history and records a success. The listener is called only when no START_LOGIN
     * step is registered, so during an explicit login the pre-token result is held back, while the
     * history update and analytics still happen. The listener is never cleared here.
     */
    public void noticeOnPreTokenListener() {
        if (onPreTokenListener != null) {
            Intent intent = new Intent();
            String logintag = "1";

            if (loginResult == null) {
                intent.putExtra("state", -1);
            } else {
                intent.putExtra("state", 0);   //登录状态，0成功，-1取消
                intent.putExtra("uid", loginResult.getSuid());//suid
                intent.putExtra("token", loginResult.getAccessToken());//token
                intent.putExtra("userType", loginResult.getLoginType());//根据userType判断渠道
                intent.putExtra("firstLogin", loginResult.isFirstLogin());
                updateLoginUserCache();
            }

            if (loginResult != null) {
                DataAnalyzeUtils.loginUserAccount(applicationContext, logintag, ThirdChannel.getLoginType(loginResult.getLoginType()),
                        "0", "1", "success");
            }
            if (!LoginStepRegistry.getInstance().contains(LoginStep.START_LOGIN)) {
                onPreTokenListener.onResult(intent);
            }
        } else {
            Logger.d("null onPreTokenListener");
        }
    }


    /**
     * Uses serial number -1 when the caller has none.
     */
    public void noticePayResult(int state, String msg) {
        noticePayResult(state, msg, -1);
    }

    /**
     * States 0 and 1 put msg under "order", and every other state puts it under "msg"; the serial
     * number always goes under "code". The finally block resets the PAY rate limit and records
     * analytics only for 0, -1 and -2. It keeps the listener only for state 1, so a state-1 notice
     * is followed by a later final one, for example state 1 then 0 gives two callbacks.
     */
    public void noticePayResult(int state, String msg, int serialNo) {

        try {

            if (onPayListener != null) {
                //支付状态（-1：支付取消,-2 支付失败）
                Intent intent = new Intent();
                intent.putExtra("state", state);
                intent.putExtra("code", serialNo);
                if (state == 1) {
                    intent.putExtra("order", msg);
                } else if (state == 0) {
                    intent.putExtra("order", msg);
                } else {
                    intent.putExtra("msg", msg);
                }
                onPayListener.onResult(intent);
            }

        } finally {
            RateLimiter.resetLimit(RateLimiter.RateAction.PAY);
            if (state == 0) {
                DataAnalyzeUtils.cpPayResult(applicationContext, null, null, null, "1", "success");
            } else if (state == -2) {
                DataAnalyzeUtils.cpPayResult(applicationContext, null, null, null, "0", msg);
            } else if (state == -1) {
                DataAnalyzeUtils.cpPayResult(applicationContext, null, null, null, "0", "cancel");
            }
            // State 1 is the only state after which the pay listener stays registered.
            if (state != 1) {
                onPayListener = null;
            }
        }
    }

    /**
     * The listener is called first, then the market and analytics reports; all three happen only
     * when a listener is present. If the listener throws, the reports are skipped, but finally
     * still clears the listener and resets the PAY limit.
     */
    public void noticePaySuccess(String orderId, double price, String currency, String featureId, OrderResult orderResult,
                                 String channelCode) {
        try {
            if (onPayListener != null) {
                Intent intent = new Intent();
                intent.putExtra("state", 0);
                intent.putExtra("order", orderId);
                onPayListener.onResult(intent);
                MarketUtils.getInstance().reportPurchaseSuccess(orderId, price, currency);
                DataAnalyzeUtils.cpPayResult(applicationContext, null, null, null, "1", "success");

                DataAnalyzeUtils.reportPayMsg(applicationContext, orderId, price, currency,
                        featureId, orderResult, channelCode);
            }

        } finally {
            RateLimiter.resetLimit(RateLimiter.RateAction.PAY);
            onPayListener = null;
        }
    }

    /**
     * Uses only the listener passed in and keeps no state.
     */
    public void noticeResetResult(int state, String msg, OnResultListener onResetListener) {
        if (onResetListener != null) {
            Intent intent = new Intent();
            intent.putExtra("state", state);
            intent.putExtra("msg", msg);
            onResetListener.onResult(intent);
        }
    }


    /**
     * The deprecated listener hears only result 0, with an empty Intent; the newer one gets every
     * result under "state". Neither listener is cleared afterwards.
     */
    public void noticeOnDeleteAccountListener(int result) {
        if (onDeleteAccountListener != null) {
            if (result == 0) {
                Intent intent = new Intent();
                onDeleteAccountListener.onResult(intent);
            }
        }

        if (onDeleteAccount2Listener != null) {
            Intent intent = new Intent();
            intent.putExtra("state", result);
            onDeleteAccount2Listener.onResult(intent);
        } else {
            Logger.d("null onDeleteAccount2Listener");
        }
    }

    /**
     * Replaces any waiting bind listener; the replaced one is never notified.
     */
    public Global setOnBindListener(OnResultListener listener) {
        this.onBindListener = listener;
        return this;
    }

    public Global setOnLoginListener(OnResultListener listener) {
        this.onLoginListener = listener;
        return this;
    }

    /**
     * Replaces any waiting pay listener; the replaced one is never notified.
     */
    public Global setOnPayListener(OnResultListener payListener) {
        this.onPayListener = payListener;
        return this;
    }

    @Deprecated
    public Global setOnDeleteAccountListener(OnResultListener listener) {
        this.onDeleteAccountListener = listener;
        return this;
    }

    public Global setAccountDeleteListener(OnResultListener listener) {
        this.onDeleteAccount2Listener = listener;
        return this;

    }

    /**
     * Keeps the application context of whatever is passed, so an Activity is not held; a null
     * argument keeps the earlier value.
     */
    public Global setApplicationContext(Context applicationContext) {
        if (applicationContext != null) {
            applicationContext = applicationContext.getApplicationContext();
            this.applicationContext = applicationContext;
        }
        return this;
    }

    public Global setConfig(Config config) {
        ConfigHolder.setConfig(config);
        return this;
    }


    /**
     * Stores the value even when it is null. Only with both a context and a result does it reset
     * the logout marker and record whether the account is in cancellation, as "1", else "0".
     */
    public Global setLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult;
        if (applicationContext != null && loginResult != null) {
            ConstantUtils.hasInvokeSdkLogout = false;

            if (loginResult.isAccountCancellation()) {
                DataAnalyzeUtils.buriedPoint(applicationContext, "g_judge_isclose_account", "0", "1",
                        "");
            } else {
                DataAnalyzeUtils.buriedPoint(applicationContext, "g_judge_isclose_account", "0", "0",
                        "");
            }
        }
        return this;
    }

    public Global setUnRegLoginResult(com.ralsatec.global.third.domain.LoginResult unRegLoginResult) {
        this.unRegLoginResult = unRegLoginResult;
        return this;
    }


    /**
     * Merges into the session already stored, so one must already be set. The login type is always
     * copied; string fields only when non-empty, payBind only when non-zero, the third-party
     * result only when non-null, and extra comes from the parameter. A null argument changes
     * nothing.
     */
    public void updateLoginResult(LoginResult loginResult, String extra) {
        if (loginResult != null) {
            this.loginResult.setLoginType(loginResult.getLoginType());
            if (!TextUtils.isEmpty(loginResult.getUid())) {
                this.loginResult.setUid(loginResult.getUid());
            }
            if (!TextUtils.isEmpty(loginResult.getSuid())) {
                this.loginResult.setSuid(loginResult.getSuid());
            }
            if (!TextUtils.isEmpty(loginResult.getcUid())) {
                this.loginResult.setcUid(loginResult.getcUid());
            }
            if (loginResult.getPayBind() != 0) {
                this.loginResult.setPayBind(loginResult.getPayBind());
            }

            if (loginResult.getThirdLoginRet() != null) {
                this.loginResult.setThirdLoginRet(loginResult.getThirdLoginRet());
            }
            if (!TextUtils.isEmpty(loginResult.getNickName())) {
                this.loginResult.setNickName(loginResult.getNickName());
            }
            if (!TextUtils.isEmpty(loginResult.getUsername())) {
                this.loginResult.setUsername(loginResult.getUsername());
            }
            if (!TextUtils.isEmpty(loginResult.getPassWord())) {
                this.loginResult.setPassWord(loginResult.getPassWord());
            }
            if (!TextUtils.isEmpty(extra)) {
                this.loginResult.setExtra(extra);
            }
            if (!TextUtils.isEmpty(loginResult.getRefundFixOrderPageUrl())) {
                this.loginResult.setRefundFixOrderPageUrl(loginResult.getRefundFixOrderPageUrl());
            }
            if (!TextUtils.isEmpty(loginResult.getEmailToken())) {
                // The email token is written straight to the field rather than through a setter.
                this.loginResult.emailToken = (loginResult.getEmailToken());
            }
        }
    }

    /**
     * Does the same steps as logout: clears the preference for the current login type, e.g. type 3
     * gives key "hg.account.type.3", then drops the session and CP info and marks logout.
     */
    @Deprecated
    public void loginOut(Activity activity) {

        if (loginResult != null) {
            String key = "hg.account.type." + loginResult.getLoginType();
            ConfigUtil.writeConfig2SharedPreferences(activity.getApplication(), key, null);
        }
        loginResult = null;
        cpUserInfo = null;
        ConstantUtils.hasInvokeSdkLogout = true;
    }

    //同登时的外部数据缓存
    public void updateLoginUserCache() {
        if (loginResult != null) {
            SdkUser newModifyUser = new SdkUser();
            newModifyUser.sdkUserId = loginResult.getSuid();
            newModifyUser.cUid = loginResult.getcUid();
            newModifyUser.accessToken = loginResult.getAccessToken();
            newModifyUser.loginType = loginResult.getLoginType();
            newModifyUser.loginName = TextUtils.isEmpty(loginResult.getNickName()) ? loginResult.getUsername()
                    : loginResult.getNickName();
            newModifyUser.password = loginResult.getPassWord();
            newModifyUser.emailToken = loginResult.getEmailToken();
            //第三方登录时保存第三方token与openid
            if (loginResult.getThirdLoginRet() != null) {
                newModifyUser.thirdToken = loginResult.getThirdLoginRet().getAccessToken();
                newModifyUser.openid = loginResult.getThirdLoginRet().getOpenId();
            }
            newModifyUser.extra = loginResult.getExtra();
            updateSdkUserCache(newModifyUser);
        }
    }

    /**
     * 更改登录邮箱(邮箱登录)
     */
    public void updateNewEmail(Context context, String username, String newUsername, String newNickName) {
        // Runs only with a session. In the history, any entry already named newUsername is
        // removed, and the email-login entry matching username and the session suid is renamed and
        // marked latest; the list is then written back. If username equals newUsername the match
        // is removed, since the first branch wins. An email-login session also gets the new
        // username and display name. Any error is logged, not thrown.
        try {
            Global g = Global.getInstance();
            LoginResult loginResult = g.getLoginResult();
            if (loginResult != null) {
                if (newNickName != null) {
                    loginResult.setNickName(newNickName);
                }
                ArrayList<SdkUser> sdkUsers = CommonUtils.getHistoryUserList(getApplicationContext());
                if (sdkUsers == null) {
                    sdkUsers = new ArrayList<>();
                }

                Iterator<SdkUser> iterator = sdkUsers.iterator();
                while (iterator.hasNext()) {
                    SdkUser user = iterator.next();
                    if (newUsername.equals(user.loginName)) {
                        //newUsername的记录为老记录，移除
                        iterator.remove();
                    } else if (username.equals(user.loginName)
                            && loginResult.getSuid().equals(user.sdkUserId)
                            && user.loginType ==
                            ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                        user.loginName = newUsername;
                        user.isLatestLoginUser = true;
                    }
                }
                ObjectCache.getInstance(context).writeObject("loginSwitchAccount", sdkUsers);

                if (loginResult.getLoginType() == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                    //mail同登
                    loginResult.setUsername(newUsername);
                    ConfigUtil.saveThirdDisplayName(context, loginResult.getSuid(), newUsername);
                }
            }
        } catch (Throwable e) {
            Logger.e("updateNewEmail error: ", e.getMessage());
        }
    }


    public void updateEmailPassWord(Context context, String username, String password) {
        // Sets the password on every history entry whose name matches, whatever its login type;
        // entries with an empty name are skipped, and nothing is written when there is no list.
        ArrayList<SdkUser> sdkUsers = CommonUtils.getHistoryUserList(context.getApplicationContext());
        if (sdkUsers != null) {
            for (int i = 0; i < sdkUsers.size(); i++) {
                SdkUser user = sdkUsers.get(i);
                if (!TextUtils.isEmpty(user.loginName) && user.loginName.equals(username)) {
                    user.password = password;
                }
                sdkUsers.set(i, user);
            }
            ObjectCache.getInstance(context.getApplicationContext()).writeObject("loginSwitchAccount", sdkUsers);
        }
    }

    public void updateSdkUserCache(SdkUser newModifyUser) {
        // An entry is replaced when its suid matches, or when both it and the new user have the
        // same non-empty cUid; all others are marked as not latest. Example: [A suid1, B suid2
        // cUid x] plus a new user with suid3 and cUid x gives [A, new], with A not latest. Errors
        // are printed and swallowed.
        try {
            Logger.d("hgsdk", "updateSdkUserCache suid:" + newModifyUser.sdkUserId);
            ArrayList<SdkUser> sdkUsers = CommonUtils.getHistoryUserList(getApplicationContext());
            if (sdkUsers == null) {
                sdkUsers = new ArrayList<>();
            }
            // Flags the indexes to drop, so the list is not changed while the first loop walks it.
            int[] toremove = new int[sdkUsers.size()];
            for (int i = 0; i < sdkUsers.size(); i++) {
                if (sdkUsers.get(i).sdkUserId.equals(newModifyUser.sdkUserId) ||
                        (!TextUtils.isEmpty(newModifyUser.cUid) && !TextUtils.isEmpty(sdkUsers.get(i).cUid) && sdkUsers.get(i).cUid.equals(newModifyUser.cUid))) {
                    Logger.i("this user is exist, so update this user info.");
                    toremove[i] = 1;
                } else {
                    //其他users设置为非最近登录用户
                    sdkUsers.get(i).isLatestLoginUser = false;
                }
            }
            // Removes from the end so the removals do not shift indexes still waiting to be
            // removed.
            for (int i = toremove.length - 1; i >= 0; i--) {
                if (toremove[i] == 1) {
                    sdkUsers.remove(i);
                }
            }
            Logger.i("this user is add to list.");
            // Appended last and stamped with the current time, so the newest login always ends the
            // stored list.
            newModifyUser.isLatestLoginUser = (true);
            newModifyUser.lastLoginTime = (System.currentTimeMillis());
            sdkUsers.add(newModifyUser);
            //更新最新账号缓存
            ObjectCache.getInstance(getApplicationContext()).writeObject("loginSwitchAccount", sdkUsers);
            // The display name is saved only when the entry has a name.
            if (!TextUtils.isEmpty(newModifyUser.loginName)) {
                ConfigUtil.saveThirdDisplayName(getApplicationContext(), newModifyUser.sdkUserId,
                        newModifyUser.loginName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * 将roleInfo缓存下来
     */
    public void saveRoleInfo(Context applicationContext, RoleInfo roleInfo) {
        // A role without a non-empty roleId is logged and not stored.
        if (roleInfo != null && !TextUtils.isEmpty(roleInfo.getRoleId())) {
            DeepSpUtils.saveDeepRoleInfo(applicationContext, roleInfo);
        } else {
            Logger.d("roleInfo is null or roleId is null");
        }
    }

    /**
     * An explicit value skips the stored-role fallback; setting null makes the next
     * getRoleInfoResult reload from storage.
     */
    public Global setRoleInfoResult(RoleInfo roleInfo) {
        this.roleInfoResult = roleInfo;
        return this;
    }

    /**
     * When no role is set, it falls back to the last stored role and caches it; it returns null
     * when nothing is stored.
     */
    public RoleInfo getRoleInfoResult() {
        if (roleInfoResult == null) {
            List<RoleInfo> allRoleInfo = getRoleInfoList(applicationContext);
            if (allRoleInfo != null && !allRoleInfo.isEmpty()) {
                roleInfoResult = allRoleInfo.get(allRoleInfo.size() - 1);
            }
        }
        return roleInfoResult;
    }

    public com.ralsatec.global.third.domain.LoginResult getUnRegLoginResult() {
        return unRegLoginResult;
    }

    public Global setEnableUnbind(boolean enableUnbind) {
        this.enableUnbind = enableUnbind;
        return this;
    }

    public Global setShowTouristButton(boolean showTouristButton) {
        this.showTouristButton = showTouristButton;
        return this;
    }


    /**
     * Only stored here and returned by getStatusListener; this class never calls it.
     */
    public Global setStatusListener(final IStatusListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public void setRecovery_user(boolean recovery_user) {
        this.recovery_user = recovery_user;
    }

    public boolean isRecovery_user() {
        return recovery_user;
    }

    public void setDeletion_user(boolean deletion_user) {
        this.deletion_user = deletion_user;
    }

    public boolean isDeletion_user() {
        return deletion_user;
    }

    public boolean isAccess_control() {
        return access_control;
    }

    public void setAccess_control(boolean access_control) {
        this.access_control = access_control;
    }

    public boolean isShowTouristButton() {
        return showTouristButton;
    }

    /**
     * Reading the flag clears it: after one setIsLoginClose the first call returns true and the
     * next returns false.
     */
    public boolean isLoginClose() {
        return mLoginClose.getAndSet(false);
    }

    /**
     * Only raises the flag, so several calls before a read still produce a single true.
     */
    public void setIsLoginClose() {
        mLoginClose.compareAndSet(false, true);
    }

    public boolean isShowLoginSwitch() {
        return showLoginSwitch;
    }


    public void setUserAgrUrl(String userAgrUrl) {
        this.userAgrUrl = userAgrUrl;
    }

    public void setRuleAgrUrl(String ruleAgrUrl) {
        this.ruleAgrUrl = ruleAgrUrl;
    }

    public void setPrivacyAgrUrl(String privacyAgrUrl) {
        this.privacyAgrUrl = privacyAgrUrl;
    }

    public String getUserAgrUrl() {
        return userAgrUrl;
    }

    public String getRuleAgrUrl() {
        return ruleAgrUrl;
    }

    public String getPrivacyAgrUrl() {
        return privacyAgrUrl;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    private ShareInfo shareInfo;

    /**
     * Share results use the keys "code" and "msg", unlike the "state" key used by login.
     */
    public Intent buildShareRetParams(int state, String retMsg) {
        Intent intent = new Intent();
        intent.putExtra("code", state);
        intent.putExtra("msg", retMsg);
        return intent;
    }

    /**
     * A pending share is reported as success, code 0 with an empty message, the next time this
     * runs; the callback is then dropped. The flag is cleared even when no callback is set.
     */
    public void onResume(Activity activity) {
        if (shareAtomic.get()) {
            shareAtomic.set(false);
            if (mSystemShareCallback != null) {
                Intent intent = buildShareRetParams(0, "");
                mSystemShareCallback.onResult(intent);
                mSystemShareCallback = null;
            }
        }
    }

    /**
     * Raises the flag before storing the callback, and replaces any earlier callback.
     */
    public void setShareCallback(OnResultListener shareCallback) {
        shareAtomic.set(true);
        this.mSystemShareCallback = shareCallback;
    }

    /**
     * Needs a top activity and returns quietly without one. On the UI thread it shows the message.
     * During a login flow (START_LOGIN or SHOW_LOGIN_TIP) it reopens login: from the history
     * dialog if that is on top, otherwise by showing the history dialog. Outside a login flow it
     * logs out, closes all dialogs and sends a logout notice with code 0. The try block covers
     * only posting to the UI thread, not errors raised inside it.
     */
    public void handleTokenExpiredLogic(final String message) {
        final Activity activity = TopActivityHolder.getInstance().getTopActivity();
        if (activity == null) {
            Logger.d("handleTokenExpiredLogic err:activity is null.");
            return;
        }
        Logger.d("handleTokenExpiredLogic start .");
        try {
            activity.runOnUiThread(() -> {
                CommonUtils.showToast(activity, message, Toast.LENGTH_SHORT);
                final boolean isLoginFlow =
                        LoginStepRegistry.getInstance().contains(LoginStep.START_LOGIN)
                                || LoginStepRegistry.getInstance().contains(LoginStep.SHOW_LOGIN_TIP);
                Logger.d("handleTokenExpiredLogic isLoginFlow:" + isLoginFlow);
                if (isLoginFlow) {
                    BaseDialog2 baseDialog2 = DialogStack.getTopDialog(activity);
                    // Compares canonical class names, so only that exact dialog class matches, not
                    // a subclass.
                    if (baseDialog2 != null && TextUtils.equals(baseDialog2.getClass().getCanonicalName(),
                            LoginHistoryNewDialog.class.getCanonicalName())) {
                        LoginHistoryNewDialog historyNewDialog = (LoginHistoryNewDialog) baseDialog2;
                        historyNewDialog.closeProgress();
                        CommonUtils.startLoginPage(activity, true, false);
                    } else {
                        Logger.d("handleTokenExpiredLogic start history page .");
                        DialogStack.createAndShowDialog(activity, LoginHistoryNewDialog.class,
                                DialogStack.createParams().add("key_overlay",
                                        true)
                                        .add("key_show_back", true)
                                        .add("key_show_close", false)
                                        .add("key_switch_dialog",
                                                false), true);
                    }
                } else {
                    Logger.d("handleTokenExpiredLogic send logout");
                    logout(activity);
                    DialogStack.removeAllAndFinish(activity);
                    noticeLogout(0, "");
                }
            });
        } catch (Exception e) {
            Logger.d("handleTokenExpiredLogic Exception:" + e);
        }
    }

    /**
     * Clears the stored preference for the current login type, drops the session and CP info and
     * sets hasInvokeSdkLogout; the next setLoginResult with a session and context sets it back to
     * false. It does not notify the logout listener; handleTokenExpiredLogic calls noticeLogout
     * itself.
     */
    public void logout(Activity activity) {
        if (loginResult != null) {
            String key = "hg.account.type." + loginResult.getLoginType();
            ConfigUtil.writeConfig2SharedPreferences(activity.getApplication(), key, null);
        }
        loginResult = null;
        cpUserInfo = null;
        ConstantUtils.hasInvokeSdkLogout = true;
    }

    public String getRefundFixOrderId() {
        return refundFixOrderId;
    }

    public void setUseAgeVerify(boolean useAgeVerify) {
        this.useAgeVerify = useAgeVerify;
    }

    public boolean isUseAgeVerify() {
        return useAgeVerify;
    }

    /**
     * Replaces the whole map on each call, and the keys differ from the parameter names:
     * userNickName goes under "roleName", channelId under "cid", channelLabel under "imgId",
     * payNotifyUrl under "toCpOrderUrl" and cpOrderId under "cpExt". Null values are stored as
     * they are.
     */
    public void setCpUserInfo(Activity activity, String serverId, String serverName, String roleId,
                              String userNickName,
                              String channelId, String channelLabel,
                              String payNotifyUrl, String cpOrderId) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("serverId", serverId);
        hashMap.put("serverName", serverName);
        hashMap.put("roleId", roleId);
        hashMap.put("roleName", userNickName);
        hashMap.put("cid", channelId);
        hashMap.put("imgId", channelLabel);
        hashMap.put("toCpOrderUrl", payNotifyUrl);
        hashMap.put("cpExt", cpOrderId);
        Logger.d("hgsdk", "setCpUserInfo...serverId:" + serverId);
        Logger.d("hgsdk", "setCpUserInfo...serverName:" + serverName);
        Logger.d("hgsdk", "setCpUserInfo...roleId:" + roleId);
        Logger.d("hgsdk", "setCpUserInfo...roleName:" + userNickName);
        Logger.d("hgsdk", "setCpUserInfo...channelId:" + channelId);
        Logger.d("hgsdk", "setCpUserInfo...channelImgId:" + channelLabel);
        Logger.d("hgsdk", "setCpUserInfo...toCpOrderUrl:" + payNotifyUrl);
        Logger.d("hgsdk", "setCpUserInfo...cpExt:" + cpOrderId);
        cpUserInfo = hashMap;
    }

    /**
     * Returns the stored map itself, which is null before setCpUserInfo and after logout.
     */
    public Map<String, String> getCpUserInfo() {
        return cpUserInfo;
    }


}
