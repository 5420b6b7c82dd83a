/*
 * Static helpers shared across the SDK's login, binding, payment and UI code, most of them reading
 * or updating the state held by Global. The login-page starters hop onto the main looper, then
 * choose between the account-history dialog and the login dialog from the saved account list and
 * the logout flags in ConstantUtils. Binding runs a third-party or email login first, then posts
 * the result to the bind endpoint and, on success, rewrites the login result, the saved account
 * list and the tourist settings. Payment helpers re-send stored purchases on a timer and ask each
 * store helper to query purchases. The rest are small view, toast, locale, meta-data and hashing
 * utilities.
 */
package com.ralsatec.global.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.MarketUtils;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.bean.NotifyOrderFailPurchase;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.domain.HelpInfo;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.oversea.PurchaseTable;
import com.ralsatec.global.reflect.AptoideUtil;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.reflect.MtsUtil;
import com.ralsatec.global.reflect.OneStoreUtil;
import com.ralsatec.global.reflect.RuStoreUtil;
import com.ralsatec.global.reflect.SamsungUtil;
import com.ralsatec.global.reflect.TapTapUtil;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.toast.DialogToast;
import com.ralsatec.global.ui.dialog.EmailBindDialog;
import com.ralsatec.global.ui.dialog.RelationDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.EmailLoginNewDialog;
import com.ralsatec.global.ui.dialog.newui.InputEmailDialog;
import com.ralsatec.global.ui.dialog.newui.LoginHistoryNewDialog;
import com.ralsatec.global.ui.dialog.newui.LoginModelOneDialog;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 公共工具类
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";

    /**
     * One-shot flag shared by all threads: it starts true, is consumed by isRunLoginFirst and is
     * re-armed only by isRunLoginReset.
     */
    private static final AtomicBoolean mRunLoginFirst = new AtomicBoolean(true);
    /**
     * getAndSet makes the read and the clear a single atomic step, so only one caller gets true
     * per reset, even if several threads ask at once.
     */
    public static boolean isRunLoginFirst() {
        return mRunLoginFirst.getAndSet(false);
    }

    /**
     * Re-arms the flag so the next isRunLoginFirst call returns true again.
     */
    public static void isRunLoginReset() {
        mRunLoginFirst.set(true);
    }

    /**
     * Bound to the main looper, so runOnMainThread can post from any thread when it is given no
     * Activity.
     */
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once when the class loads; setImageLogo reads it again on every call, so a later
     * business logo change still takes effect.
     */
    private static String sLogoName = BusinessHelper.getInstance().getBusinessLogoName();//默认的logo名
    /**
     * Set by setLogoWithName. When it is non-empty it takes priority over the business logo in
     * setImageLogo.
     */
    private static String sUserSetLogoName = ""; //用户自己设置的logo名字

    /**
     * Cache for getSignMd5Str. Null means not computed yet; an empty string means the package
     * lookup failed, and that result is cached as well.
     */
    private static String pkgHash = null;

    /**
     * Requires a logged-in user. Tourists first get a RelationDialog whose next-dialog key points
     * at the bind-email screen. Other users go straight to EmailBindDialog with FORCE_BIND set to
     * false.
     */
    public static void bindEmail(Activity ctx, OnResultListener listener) {
        Logger.i("hgsdk", "bindEmail start");
        Global global = Global.getInstance();
        LoginResult loginResult = global.getLoginResult();
        // Without a login result the listener gets state -2 with a login-first message, and no
        // dialog opens.
        if (loginResult == null) {
            if (listener != null) {
                Intent data = new Intent();
                data.putExtra("state", -2);
                data.putExtra("msg", ErrorCode2.LOGIN_FIRST.describeWithContext(ctx));
                listener.onResult(data);
            }
            return;
        }

        boolean isTourist = loginResult.getLoginType() == ThirdChannel.TOURIST.getValueInt();

        Logger.i("hgsdk", "bindEmail...isTourist:" + isTourist);

        if (isTourist) {//匿名用户绑定确认弹窗
            Logger.d("hgsdk", "tourist bind mail");
            DialogStack.showDialogWithData(ctx, RelationDialog.class, DialogStack.createParams()
                    .add("key_overlay", true)
                    .add(ParamKeys.NEXT_DIALOG_NAME, ParamKeys.BIND_EMAIL_INTERFACE)
            );
        } else {//已登录用户绑定界面
            Logger.d("hgsdk", "bind mail");
            DialogStack.showDialogWithData(
                    ctx,
                    EmailBindDialog.class, DialogStack
                            .createParams()
                            .add("key_overlay", true)
                            .add(ParamKeys.FORCE_BIND, false)
            );
        }

        Logger.i("hgsdk", "bindEmail end");
    }

    /**
     * Asks the server about an order by its hgOrderNum together with the current access token. A
     * response code of 0 calls onSuccess; any other code, or a network failure, calls onFailed
     * with the message.
     */
    public static void checkOrderStatus(Context ctx, OrderResult orderResult, final IStatusListener l) {
        // A null order or an empty order number fails at once, without any request.
        if(orderResult == null || TextUtils.isEmpty(orderResult.getHgOrderNum())){
            if (l != null) {
                l.onFailed("checkOrderStatus..pay failed");
            }
            return;
        }

        HashMap<String, Object> qMap = new HashMap<>();
        qMap.put("hgOrderNum", orderResult.getHgOrderNum());
        qMap.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
        // getResponseResultObject returns a fresh Result on each call, and that object is what
        // onSuccess receives.
        TrackDataBuilder.track(ctx, UrlConfig.ApiEndpoint.PAY_MORE_ORDER.getFullUrl(), qMap, new ResultCallback<Result>() {
            @Override
            public Result getResponseResultObject() {
                return new Result();
            }
            @Override
            public void onFailure(int code, String err) {
                Logger.d("checkOrderStatus..onFailure..statusCode:"+ code + " msg:" + err);
                if (l != null) {
                    l.onFailed(err);
                }
            }
            @Override
            public void onSuccess(Result resultBean, boolean cache) {
                Logger.d("checkOrderStatus..onSuccess..code:"+ resultBean.getCode() + " msg:" + resultBean.getMsg());
                if(resultBean.getCode() == 0) {
                    if (l != null) {
                        l.onSuccess();
                    }
                } else {
                    if (l != null) {
                        l.onFailed(resultBean.getMsg());
                    }
                }
            }
        });
    }

    /**
     * True only when ThirdChannel.findLoginPlat resolves this type for the context.
     */
    public static boolean isSupportLoginType(Context ctx, int type) {
        ThirdChannel channel = ThirdChannel.findLoginPlat(ctx, type);
        if (channel == null) {
            return false;
        }
        return true;
    }

    /**
     * Walks the full installed-package list and compares names exactly. Any exception, including
     * one thrown by the package manager, is reported as not installed.
     */
    public static synchronized boolean isContainPkgName(Context ctx, String packageName) {
        try {
            PackageManager pm = ctx.getPackageManager();
            List<PackageInfo> infos = pm.getInstalledPackages(0);
            if (infos != null) {
                for (int i = 0; i < infos.size(); i++) {
                    String shellPackageName = infos.get(i).packageName;
                    if (shellPackageName.equals(packageName)) {
                        return true;

                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads one entry from the application's own manifest meta-data. It returns null only when the
     * lookup throws or there is no meta-data bundle.
     */
    public static String getMetaData(Context context, String key) {
        String mForcandBindSkipService = null;
        try {
            PackageManager bindServicePm = context.getPackageManager();
            ApplicationInfo bindServiceAppInfo = bindServicePm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (bindServiceAppInfo != null && bindServiceAppInfo.metaData != null) {
                // String concatenation turns any value type into text. An absent key gives the
                // four-letter text "null", not a Java null.
                mForcandBindSkipService = "" + bindServiceAppInfo.metaData.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mForcandBindSkipService;
    }

    /**
     * Acts only when the tourist button is configured hidden. It stores hgIsShowTourist as 0 and,
     * if the current login is still a tourist login, clears the config stored under the game id.
     */
    public static void setHideTourist() {
        if (!Global.getInstance().isShowTouristButton()) {//隐藏游客
            Context ctx = Global.getInstance().getApplicationContext();
            ConfigUtil.writeConfig2SharedPreferences(ctx, "hgIsShowTourist", 0);
            Global g = Global.getInstance();
            LoginResult loginResult = g.getLoginResult();
            // Reads the current login result. tryBindThird calls this method after
            // updateLoginResult, so by then the login type is the bound one.
            int type = loginResult.getLoginType();
            int touristType = ThirdChannel.TOURIST.getValueInt();
            if (type == touristType) {
                ConfigUtil.clear(ctx, Global.getInstance().getGameId());
            }
        }
    }


    /**
     * A non-null channel shows that channel's large icon. Any other type, tourist included, falls
     * back to the hg_sdk_icon_tourist_big drawable.
     */
    public static  void setUserTypeDrawable(ImageView imageView, int loginType) {
        try {
            Logger.d("setUserTypeDrawable loginType:" + loginType);

            if (imageView != null) {
                Logger.d("imageView 不为Kong");
            } else {
                Logger.d("imageview is null.");
            }
            Context ctx = imageView.getContext();
            if (ctx == null) Logger.d("ctx is null.");
            ThirdChannel mChannel = ThirdChannel.findLoginPlat(ctx, loginType);

            String logoName;
            if (mChannel != null) {//第三方渠道的图标，非游客
                Logger.d("mChannel开始设置icon：" + mChannel.getTag());
                logoName = mChannel.getBigDrawableIdName();
                imageView.setImageResource(ResourceHelper.getDrawableId(ctx, logoName));
            } else {//游客图标
                Logger.d("mChannel为空：");
                imageView.setImageResource(ResourceHelper.getDrawableId(ctx, "hg_sdk_icon_tourist_big"));
            }

        } catch (Exception e) {
            Logger.d("设置icon异常：" + e.toString());
        }

    }

    /**
     * Runs only for EMAIL_LOGIN. It copies the email and password extras from the third-party
     * result onto the SDK login result and adds the password to the saved history through
     * LoginUtil.
     */
    public static void emailSpecial(Context context, ThirdChannel tc, LoginResult result, com.ralsatec.global.third.domain.LoginResult loginResult) {
        if (tc == ThirdChannel.EMAIL_LOGIN) {
            String email = (String) loginResult.getExtra("email");
            String passWord = (String) loginResult.getExtra("password");
            //保存账号获取result
            result.username = email;
            result.passWord = passWord;
            //保存mail密码记录
            LoginUtil.saveHistoryPassword(context,passWord);

        }
    }
    public static void saveThirdLoginData(Context context, ThirdChannel tc, LoginResult result, com.ralsatec.global.third.domain.LoginResult loginResult, String jsonString) {
    }

    /**
     * Any Throwable from the display-name lookup falls back to the raw sdkUserId.
     */
    public static String getUserTypeName(Context ctx, SdkUser sdkUser) {
        try {
            return getThirdDisplayName(ctx, sdkUser);
        } catch (Throwable e) {
            return sdkUser.sdkUserId;
        }
    }
    /**
     * Tourist accounts show the hg_str_tourist string instead of an id-based name. A null TextView
     * is ignored.
     */
    public static void setUserTypeName(Context ctx,TextView textView, SdkUser sdkUser) {
        if (textView != null) {
            if (sdkUser.loginType == ThirdChannel.TOURIST.getValueInt()) {
                textView.setText(ResourceHelper.getStringValue(ctx,"hg_str_tourist"));
            } else {
                textView.setText(getUserTypeName(ctx, sdkUser));
            }
        }
    }
    /**
     * Same fallback as the SdkUser overload, but it returns the suid.
     */
    public static String getUserTypeName(Context ctx, LoginResult loginResult) {
        try {
            return getThirdDisplayName(ctx, loginResult);
        } catch (Throwable e) {
            return loginResult.getSuid();
        }
    }
    /**
     * Does nothing when either the view or the login result is null.
     */
    public static void setUserTypeName(Context ctx,TextView textView, LoginResult loginResult) {
        if (textView != null && loginResult != null) {
            if (loginResult.getLoginType() == ThirdChannel.TOURIST.getValueInt()) {
                textView.setText(ResourceHelper.getStringValue(ctx,"hg_str_tourist"));
            } else {
                textView.setText(getUserTypeName(ctx, loginResult));
            }
        }
    }


    /**
     * Reads the list of switchable accounts stored under the cache key loginSwitchAccount. It
     * returns null both when nothing is stored and when reading or casting throws, so callers must
     * check for null.
     */
    public static ArrayList<SdkUser> getHistoryUserList(Context ctx){
        try {
            ObjectCache instance = ObjectCache.getInstance(ctx);
            ArrayList<SdkUser> history = (ArrayList<SdkUser>) instance.readObject("loginSwitchAccount");
            if (history != null) {
                Log.i("hgsdk", "s_d_k_u_s_e_r list start");
                for (SdkUser s : history) {
                    Log.i("hgsdk", "s_d_k_u_s_e_r list:" + s.toShortString());
                }
                Log.i("hgsdk", "s_d_k_u_s_e_r list end");
            }
            return history;
        }catch (Exception e){
            return null;
        }
    }


    /**
     * Posts to the main thread, then opens LoginHistoryNewDialog only when at least two accounts
     * are saved. With zero or one account it delegates to startLoginPage, passing showBack and
     * showClose.
     */
    public static void startHistoryLoginPage(Activity activity,boolean isSwitchDialog, boolean showBack,boolean showClose) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<SdkUser> historyUserList = getHistoryUserList(activity);

                if (historyUserList != null) {
                    Logger.d("SdkUser count:" + historyUserList.size());
                    for (SdkUser users : historyUserList) {
                        Logger.d("SdkUser info:" + users.toString());
                    }
                }
                // The history dialog always gets back shown and close hidden. The showBack and
                // showClose arguments only reach the login page in the else branch.
                if (historyUserList != null && historyUserList.size() >= 2) {
                    DialogStack.createAndShowDialog(activity,
                            LoginHistoryNewDialog.class, DialogStack
                                .createParams()
                                .add("key_overlay", true) //控制是否可以跳转到上个dialog 并且显示上个dialog
                                .add("key_show_back", true) //是否显示返回按钮
                                .add("key_show_close", false) ////是否显示关闭按钮
                                .add("key_switch_dialog",isSwitchDialog), false);
                } else {
                    startLoginPage(activity, showBack, showClose);
                }

            }
        });
    }

    /**
     * Schedules a retry of every stored purchase notification. The first run is after 30000 ms,
     * and then it repeats every 600000 ms, which is 10 minutes.
     */
    public static void checkPurchaseTable(Activity activity) {
        try {
            Log.d("hgsdk", "CommonUtils...checkPurchaseTable");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // This runs on the Timer's own thread, so the table read and the network
                        // calls here happen off the UI thread.
                        List<NotifyOrderFailPurchase> datas = PurchaseTable.getInstance(activity).getAllPurchases();
                        Log.d("hgsdk", "CommonUtils...checkPurchaseTable...TimerTask...run...size:" + datas.size());
                        if (datas.size() > 0) {
                            for (NotifyOrderFailPurchase data : datas) {
                                HashMap<String, Object> kv = new HashMap<>();
                                kv.put("status", data.getPurchaseState());          //支付状态
                                kv.put("signature", data.getSignature());           //签名数据
                                kv.put("data", data.getOriginalJson());             //票据原始信息
                                // The amount is sent as 0 and the currency as an empty string,
                                // because the stored purchase record does not carry them here.
                                kv.put("amount", 0);                                //支付金额
                                kv.put("currency", "");                             //支付货币单位
                                kv.put("hgOrderNum", data.getObfuscatedAccountId());
                                kv.put("orderId", data.getOrderId());
                                TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.NOTIFY_ORDER.getFullUrl(), kv, new ResultCallback<Result>() {
                                    @Override
                                    public Result getResponseResultObject() {
                                        return new Result();
                                    }

                                    @Override
                                    public void onFailure(int i, String s) {
                                        Logger.d("hgsdk", "checkPurchaseTable...notifyOrder onFailure code=" + i + ", err=" + s);
                                    }

                                    @Override
                                    public void onSuccess(Result mCode, boolean b) {
                                        Logger.d("hgsdk", "checkPurchaseTable...notifyOrder onSuccess code=" + mCode.getCode() + ", msg=" + mCode.getMsg());
                                        // A row is deleted only when the server answers with code
                                        // 0. On any other code, or on failure, the row stays and
                                        // is retried on the next tick.
                                        if (mCode.getCode() == 0) {//通知成功后删除
                                            PurchaseTable.getInstance(activity).removePurchaseByOrderId(data.getOrderId());
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        ErrorUtils.printExceptionInfo(e);
                    }
                }
            };
            // A new Timer is created on each call and stored in the static field declared at the
            // bottom of the class.
            checkPurchaseTableTimer = new Timer();
            checkPurchaseTableTimer.schedule(task, 30000, 600000);
        } catch (Exception e) {
            Logger.d("hgsdk", "CommonUtils...checkPurchaseTable exception:" + e.getMessage());
        }
    }

    /**
     * Works like startLoginPage, but it clears hasInvokeSdkLogout itself and passes true as the
     * last createAndShowDialog argument. Example: after a logout with one saved user, it calls
     * startHistoryLoginPage, which finds fewer than two users and calls startLoginPage. The flag
     * is already false by then, so the login dialog opens directly.
     */
    public static void startLoginPageWithFinishCur(Activity activity, boolean showBack,boolean showClose) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Login-type reporting and device registration happen only once InitStateTracker
                // reports that everything is ready. Otherwise the page opens without them.
                if (InitStateTracker.allReady()) {
                    //如果此时已经初始化成功，则立即上报配置的登录类型
                    EventTracker.track(activity, "g_l_getlogtype", new Object[] { "login_list", LoginHelper.getLoginChannels() });

                    LoginHelper.registerDevice(activity);//打开登录页时，如果设备没有注册，则注册
                }

                //如果是重置后打开login，则进入账号切换列表页
                if (ConstantUtils.hasInvokeSdkLogout) {
                    ConstantUtils.hasInvokeSdkLogout = false;
                    // Unlike startLoginPage, this only checks for a latest user, not for two or
                    // more. startHistoryLoginPage applies the count check later.
                    if (LoginHelper.getLatestUser(activity) != null) {
                        CommonUtils.startHistoryLoginPage(activity, false, showBack, showClose);
                        return;
                    }
                }
                DialogStack.ParamBuilder<String, Object> params = DialogStack.createParams().add("key_overlay", true).add("key_show_back", showBack).add("key_show_close", showClose);
                // loginPageModelOne chooses between the model-one dialog and the email login
                // dialog.
                DialogStack.createAndShowDialog(activity, CommonUtils.loginPageModelOne()? LoginModelOneDialog.class :EmailLoginNewDialog.class, params,true);

            }
        });

    }

    /**
     * Posts to the main thread. After a logout it may go to the history list; otherwise it opens
     * the login dialog. Unlike startLoginPageWithFinishCur, it leaves hasInvokeSdkLogout set.
     */
    public static void startLoginPage(Activity activity, boolean showBack,boolean showClose) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (InitStateTracker.allReady()) {
                    //如果此时已经初始化成功，则立即上报配置的登录类型
                    EventTracker.track(activity, "g_l_getlogtype", new Object[] { "login_list", LoginHelper.getLoginChannels() });

                    LoginHelper.registerDevice(activity);//打开登录页时，如果设备没有注册，则注册
                }

                //如果是重置后打开login，则进入账号列表页
                if (ConstantUtils.hasInvokeSdkLogout) {
                    // When the user came back from choosing to add an account, the history list is
                    // skipped and the login dialog opens instead. The flag is then reset below.
                    if (!ConstantUtils.isAddAccountInSelectPage) {//如果不是添加了账号，回到账号列表页面，则账号列表页不会再弹出了
                        ArrayList<SdkUser> history = getHistoryUserList(activity);
                        if (history != null) {
                            Logger.d("SdkUser count:" + history.size());
                            for (SdkUser users : history) {
                                Logger.d("SdkUser info:" + users.toString());
                            }
                        }
                        // Needs at least two saved accounts. This matches the threshold in
                        // startHistoryLoginPage, so the two methods cannot call each other in a
                        // loop.
                        Boolean showHistory = history != null && history.size() >= 2;
                        BaseDialog2 topDialog = DialogStack.getTopDialog(activity);
                        // If the history dialog is already on top of the stack, it is not stacked
                        // again, and the flow falls through to the login dialog.
                        if (topDialog != null && topDialog instanceof LoginHistoryNewDialog) {
                            showHistory = false;
                        }
                        if (showHistory) {
                            CommonUtils.startHistoryLoginPage(activity, false, showBack, showClose);
                            return;
                        }
                    }
				
                }
                // Reset on every path that reaches here, so the add-account skip applies to one
                // opening only.
                ConstantUtils.isAddAccountInSelectPage = false;

                DialogStack.ParamBuilder<String, Object> params = DialogStack.createParams().add("key_overlay", true).add("key_show_back", showBack).add("key_show_close", showClose);
                DialogStack.createAndShowDialog(activity,  CommonUtils.loginPageModelOne() ? LoginModelOneDialog.class :EmailLoginNewDialog.class, params,false);
            }
        });
    }

    /**
     * Reads the SDK config flag each time it is called, so a config change affects the next page
     * opened.
     */
    public static boolean loginPageModelOne() {
        return SDKManager.getConfig().isEnableLoginModelOneUi();
    }

    /**
     * Binds a third-party or email account to the logged-in SDK user. Every outcome reports
     * through Global.noticeBindResult: -2 for errors, -1 for cancel, 0 for success in
     * tryBindThird. Every outcome also closes the whole dialog stack.
     */
    public static void loginBind(Activity activity, int loginType) {
        Log.d("hgsdk", "bindLoginEmail..start");

        Global global = Global.getInstance();
        LoginResult loginResult = global.getLoginResult();
        if (loginResult == null) {
            global.noticeBindResult(-2, ErrorCode2.LOGIN_FIRST.describeWithContext(activity), 0);
            DialogStack.removeAllAndFinish(activity);
            return;
        }

        // The success branch reads the access token from Global when the callback fires, not when
        // loginBind starts.
        OnLoginListener listener =  new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult r) {
                tryBindThird(activity, channel, channel.getValueInt(), Global.getInstance().getLoginResult().getAccessToken(), r);
            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {
                Global.getInstance().noticeBindResult( -1,  null,0);
                DialogStack.removeAllAndFinish(activity);
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String errMsg) {
                Global.getInstance().noticeBindResult( -2,  errMsg,0);
                DialogStack.removeAllAndFinish(activity);
            }
        };
        // Email binding goes through InputEmailDialog with func_type 7, and the listener is passed
        // as call_back_listener. Other types go through the third-party login controller.
        if (loginType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {//邮箱登录
            DialogStack.showDialogWithData(
                    activity,
                    InputEmailDialog.class, DialogStack
                            .createParams()
                            .add("key_overlay", true)
                            .add("func_type", 7)
                            .add( "call_back_listener", listener));
        } else {//针对非邮箱登录，直接采用第三方登录
            ThirdChannel channel = ThirdChannel.create(loginType);
            // An unknown type number reports -2 with the type included in the message.
            if (channel == null) {
                global.noticeBindResult( -2,  "do not have this channel:" + loginType,0);
                DialogStack.removeAllAndFinish(activity);
                return;
            }
            ThirdController.loginThird(activity, channel, listener);
        }
    }

    /**
     * Posts the third-party token, openId and extras as JSON, marked with bindApiVersion v2, to
     * the bind endpoint, using the SDK access token to identify the user. userType is the
     * channel's numeric value.
     */
    private static void tryBindThird(Activity activity, ThirdChannel channel, final int userType, String sdkLoginToken, final com.ralsatec.global.third.domain.LoginResult loginResult) {
        String jsonString = LoginFlow.extraToJson(loginResult);

        HashMap<String, Object> qMap = new HashMap<>();
        qMap.put("userType", userType);
        qMap.put("accessToken", sdkLoginToken);
        qMap.put("cToken", loginResult.getAccessToken());
        qMap.put("cUid", loginResult.getOpenId());
        qMap.put("extra", jsonString);
        qMap.put("bindApiVersion", "v2");
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.THIRD_BIND.getFullUrl(), qMap, new ResultCallback<LoginResult>() {
            @Override
            public LoginResult getResponseResultObject() {
                // Builds the LoginResult from the third-party result, the user type and the extras
                // JSON. onSuccess then receives this object.
                return LoginFlow.convertToLoginResult(loginResult, userType, jsonString);
            }

            @Override
            public void onFailure(int statusCode, String err) {
                Global.getInstance().noticeBindResult(-2, err,0);
                DialogStack.removeAllAndFinish(activity);
            }
            @Override
            public void onSuccess(LoginResult result, boolean fromCache) {
                // The order matters here. Email details are copied onto the result before the
                // result is stored, and the tourist config and cache are cleared after the new
                // login result is in place.
                emailSpecial(activity, channel, result, loginResult);//初始化邮箱信息
                ConfigUtil.clear(activity, Global.getInstance().getGameId());//去掉游客
                Global global = Global.getInstance();
                global.updateLoginResult(result, jsonString);
                global.noticeBindResult(0, result.getMsg(),userType);//成功
                CommonUtils.setHideTourist();
                CommonUtils.removeTouristCacheAfterBind(activity, result.getSuid());
                LoginHelper.saveLoginSuid(activity, result);

                global.updateLoginUserCache();

                DialogStack.removeAllAndFinish(activity);
            }

        });
    }


    /**
     * Removes the first saved tourist entry whose sdkUserId matches the newly bound id. The list
     * is written back even when nothing matched. Example: saved entries [tourist A, email B] with
     * new id A become [email B].
     */
    public static void removeTouristCacheAfterBind(Context ctx, String newSdkUserId){
        try {
            ArrayList<SdkUser> history = CommonUtils.getHistoryUserList(ctx);
            if(history == null) return;
            for (int i = 0; i < history.size(); i++) {
                SdkUser temp = history.get(i);
                if(temp.loginType == ThirdChannel.TOURIST.getValueInt() && temp.sdkUserId.equals(newSdkUserId)) {//匿名转正，删除匿名，扔给新账号
                    history.remove(i);
                    break;
                }
            }
            ObjectCache instance = ObjectCache.getInstance(ctx);
            instance.writeObject("loginSwitchAccount", history);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the saved account list with an empty one. It writes nothing when no list was stored
     * or the stored list could not be read.
     */
    public static void removeAllCacheAfterReset(Context ctx) {
        try {
            ArrayList<SdkUser> history = CommonUtils.getHistoryUserList(ctx);
            if(history == null) {
                return;
            }
            ObjectCache instance = ObjectCache.getInstance(ctx);
            ArrayList<SdkUser> realCache = new ArrayList<>();
            instance.writeObject("loginSwitchAccount", realCache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the server help and config response into Global. Each integer switch is true only
     * when it equals 1; any other value, 0 included, gives false.
     */
    public static synchronized void setInitFlags(HelpInfo helpInfo) {

        Global global = Global.getInstance();

        global.setHelpTell(helpInfo.getTellNumber());
        global.setHelpEmail(helpInfo.getEmail());
        global.setFbFansPage(helpInfo.getFacebook());
        global.setUserAgrUrl(helpInfo.getUserAgrUrl());
        global.setPrivacyAgrUrl(helpInfo.getPrivacyAgrUrl());
        global.setRuleAgrUrl(helpInfo.getRuleAgrUrl());
        global.setLogoutUrl(helpInfo.getLogoutUrl());

        global.setShowFb(helpInfo.getFbLogin() == 1);
        global.setShowGp(helpInfo.getGoogleLogin() == 1);
        global.setShowPlayGame(helpInfo.getPlayGameLogin() == 1);
        global.setShowVKID(helpInfo.getVkLogin() == 1);
        global.setShowTikTok(helpInfo.getTiktokLogin() == 1);
        global.setShowDiscord(helpInfo.getDiscordLogin() == 1);
        global.setShowGameWith(helpInfo.getGameWithLogin() == 1);
        global.setShowEmailLogin(helpInfo.getEmailLogin() == 1);
        global.setEnableUnbind(helpInfo.getEnableUnbind() == 1);
        global.setShowQk(helpInfo.getQuLogin() == 1);
        global.setShowTwitter(helpInfo.getTwitterLogin() == 1);
        global.setShowLine(helpInfo.getLineLogin() == 1);
        global.setShowHmsLogin(helpInfo.getHmsLogin() == 1);
        global.setShowOPPOLogin(helpInfo.getOPPOLogin() == 1);
        global.setShowUname(helpInfo.getUnameLogin() == 1);
        global.setShowLoginBind(helpInfo.getShowLoginBind() == 1);
        global.setShowLoginSwitch(helpInfo.getShowLoginSwitch() == 1);
        global.setShowAccount(helpInfo.getAccountLogin() == 1);
        global.setShowRegister(helpInfo.getShowRegister() == 1);
        global.setShowHelpDialog(helpInfo.getShowHelpDialog() == 1);
        global.setShowProtocol(helpInfo.getShowProtocol() == 1);
        global.setLoginQuickly(helpInfo.getQuickLoginSwitch() == 1);
        global.setForceBindEmail(helpInfo.getMailIsForceBind() == 1);
        global.setShowMailBindCenter(helpInfo.getShowMailBindCenter() == 1);
        global.setAccess_control(helpInfo.getAccess_control() == 1);
        global.setDeletion_user(helpInfo.getDeletion_user() == 1);
        global.setDevice_m(helpInfo.getDevice_m() == 1);
        global.setRecovery_user(helpInfo.getRecovery_user() == 1);
        // This switch is compared as the string "1", unlike the integer flags around it.
        global.setKfSwitch(helpInfo.getKfSwitch().equals("1"));
        global.setKfUrl(helpInfo.getKfUrl());
        global.setUseAgeVerify(helpInfo.getAgeVerify() == 1 ? true : false);
        MarketUtils.getInstance().setBlackEventInfo(helpInfo.getMarketInfo());
    }

    /**
     * Runs the action inline when already on the main thread; otherwise it uses
     * Activity.runOnUiThread, or the static main handler for other contexts. Exceptions are
     * printed and not passed on, including those thrown by an action run inline.
     */
    public static void runOnMainThread(Context context, Runnable action) {
        try {
            if (isRunOnMainThread()) {
                action.run();
            } else {
                if (context instanceof Activity) {
                    Activity ctx = (Activity) context;
                    ctx.runOnUiThread(action);
                } else {
                    if (sMainThreadHandler != null) {
                        sMainThreadHandler.post(action);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the current thread with the main looper's thread, so it needs no Context.
     */
    private static boolean isRunOnMainThread() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both colors go through Color.parseColor, so they need the #RRGGBB or #AARRGGBB form or a
     * named color; anything else throws IllegalArgumentException. The stroke is always 1 dp wide.
     */
    public static GradientDrawable createRoundDrawable(Context ctx, String line, String inner, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // 定义shape
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // 设置四个角的弧度
        gradientDrawable.setCornerRadius(radius);
        int horizontalLineWidth = dp2px(ctx, 1);
        int color = Color.parseColor(line);
        gradientDrawable.setStroke(horizontalLineWidth, color); //线宽和边框颜色
        color = Color.parseColor(inner);
        gradientDrawable.setColor(color); //内部填充色
        return gradientDrawable;
    }
    /**
     * Rounds to the nearest pixel for positive values. Example: 1 dp at density 2.75 gives 2.75 +
     * 0.5 = 3.25, which truncates to 3.
     */
    public static int dp2px(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Enabled buttons get the solid normal-color style with a click color for focus. Disabled
     * buttons get the unclickable border and background and the disabled text color.
     */
    public static void setFancyButtonEnable(Context ctx, FancyButton button, boolean enable) {
        if (enable) {
            button.setEnabled(true);
            button.setBorderColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_button_normal_color_v2)));
            button.setBackgroundColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_button_normal_color_v2)));
            button.setFocusBackgroundColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_button_click_color_v2)));
            button.setTextColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_button_txt_color_v2)));
        } else {
            button.setEnabled(false);
            button.setDisabledBackgroundColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            button.setDisabledBorderColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            button.setTextColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_login_txt__dis_color_v2)));
        }
    }

    /**
     * Outlined variant: when enabled, the background and focus color are transparent and the
     * border and text use the normal color. The disabled state matches setFancyButtonEnable.
     */
    public static void setFancyButtonModelTwoEnable(Context ctx, FancyButton button, boolean enable) {
        if (enable) {
            button.setEnabled(true);
            button.setBorderColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_button_normal_color_v2)));
            button.setBackgroundColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_transparent)));
            button.setFocusBackgroundColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_transparent)));
            button.setTextColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_button_normal_color_v2)));
        } else {
            button.setEnabled(false);
            button.setDisabledBackgroundColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            button.setDisabledBorderColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_dialog_login_button_unclick_color_v2)));
            button.setTextColor(ctx.getResources().getColor(ResUtils.id(ctx, R.color.hg_sdk_login_txt__dis_color_v2)));
        }
    }

    /**
     * Ignores a null context or an empty message. The toast is built from the application context
     * rather than the caller's, and it is shown on the main thread.
     */
    public static void showToast(final Context ctx, final String msg, final int duration) {
        if (ctx == null || TextUtils.isEmpty(msg)) {
            return;
        }
        final Context applicationContext = ctx.getApplicationContext();
        runOnMainThread(ctx, new Runnable() {
            @Override
            public void run() {
                showCustomToast(applicationContext, msg, duration);
            }
        });
    }

    /**
     * Empty or null text is logged and nothing is shown.
     */
    public static  void showCustomDialogToast(Context ctx, CharSequence cs) {
        if (TextUtils.isEmpty(cs)) {
            Logger.d("show..custom..Toast...msg is null");
            return;
        }
        DialogToast.show(ctx, cs);
    }

    public static  void showCustomDialogToast(Context ctx, CharSequence cs, OnResultListener listener) {
        if (TextUtils.isEmpty(cs)) {
            Logger.d("show..custom..Toast...msg is null");
            return;
        }
        DialogToast.show(ctx, cs, listener);
    }
    public  static void showCustomToast(Context ctx, CharSequence cs) {
        showCustomToast(ctx, cs, Toast.LENGTH_SHORT);
    }

    /**
     * Inflates hg_sdk_custorm_toast_layout, puts the text into its diary_toast_tv view, and
     * centres the toast on screen.
     */
    private static void showCustomToast(Context ctx, CharSequence cs, int duration) {
        if (TextUtils.isEmpty(cs)) {
            Logger.d("show..custom..Toast...msg is null");
            return;
        }
        View toastRoot = LayoutInflater.from(ctx).inflate(ResourceHelper.getLayoutId(ctx, "hg_sdk_custorm_toast_layout"), null);
        TextView msgTv = (TextView) toastRoot.findViewById(ResourceHelper.getIdId(ctx, "diary_toast_tv"));
        msgTv.setText(cs);
        Toast toast = new Toast(ctx);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(toastRoot);
        toast.show();
    }

    /**
     * The user-set name overrides the business default. The default names hg_sdk_img_logo and
     * hg_sdk_img_logo.png leave the current image unchanged. The click listener is installed in
     * either case.
     */
    public static void setImageLogo(final Context ctx, ImageView imageView) {
        CommonUtils.sLogoName = BusinessHelper.getInstance().getBusinessLogoName();//默认的logo名

        if (!TextUtils.isEmpty(sUserSetLogoName)) {
            CommonUtils.sLogoName = sUserSetLogoName;
        }

        try {

            // 连续点击logo三次显示SDK版本号
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view tag counts taps. The first tap sets it to 1 and clears it 1000 ms
                    // later, so three taps inside that second show the version toast. The third
                    // tap does not update the tag, so only the scheduled clear resets it.
                    final int max = 3;
                    Object tag = view.getTag();
                    if (tag == null) {
                        view.setTag(1);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setTag(null);
                            }
                        }, 1000);
                    } else {
                        if (tag instanceof Integer) {
                            int cur = (Integer) tag;
                            int now = cur + 1;
                            if (now == max) {
                                CommonUtils.showCustomToast(ctx, "5.0.0.28");
                            } else {
                                view.setTag(now);
                            }
                        }
                    }
                }
            });

            Logger.d("hgsdk", "setImageLogo sLogoName1:" + sLogoName);
            if (!TextUtils.isEmpty(sLogoName) && !sLogoName.equals("hg_sdk_img_logo") && !sLogoName.equals("hg_sdk_img_logo.png")) {
                // Removes the last extension so the name matches a resource name. For example,
                // brand.png becomes brand.
                if (sLogoName.contains(".png") || sLogoName.contains(".jpg")) {
                    sLogoName = sLogoName.substring(0, sLogoName.lastIndexOf("."));
                }
                Logger.d("hgsdk", "setImageLogo sLogoName2:" + sLogoName);

                try {
                    imageView.setImageDrawable(ctx.getResources().getDrawable(ResourceHelper.getDrawableId(ctx, sLogoName)));
                } catch (Resources.NotFoundException e) {
                    Logger.d("hgsdk", "setImageLogo Exception1:" + e.getMessage());
                    imageView.setImageDrawable(ctx.getResources().getDrawable(ResourceHelper.getMipmapId(ctx, sLogoName)));
                }
            }

        } catch (Exception e) {
            Logger.d("hgsdk", "setImageLogo Exception2:" + e.getMessage());
        }
    }

    /**
     * Takes effect the next time setImageLogo runs; images already set are not changed.
     */
    public static void setLogoWithName(String logoName) {

        CommonUtils.sUserSetLogoName = logoName;

    }

    /**
     * Returns the language code, with the country appended after an underscore when there is one,
     * for example en_US, or just en when the country is empty. It falls back to the default locale
     * if the configuration locale is null.
     */
    public static String getLanguage(Context ctx) {
        Locale l = ctx.getResources().getConfiguration().locale;
        if (l == null) {
            l = Locale.getDefault();
        }
        String lan = l.getLanguage();
        String country = l.getCountry();
        if (!TextUtils.isEmpty(country)) {
            lan += "_" + country;
        }
        return lan;
    }

    /**
     * 计算字节数组的 MD5 编码
     *
     * @param message
     * @return 例如 如果输入  "2"  此函数返回 "c81e728d9d4c2f636f067f89cc14862c"
     */
    public static String encryptionMD5(byte[] message) {

        byte[] description = null;
        MessageDigest messageDigest = null;

        try {
            // If MD5 is unavailable, the method returns an empty string instead of throwing.
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(message);
            description = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        String result = "";
        for (byte b : description) {
            int x = b & 0xFF;
            String str = Integer.toHexString(x);
            // Bytes 0 to 15 give a single hex digit, so a leading zero is added. Negative bytes
            // become 128 to 255 through the mask, and those always have two digits, so every byte
            // adds exactly two characters.
            if (b >= 0 && b < 16) {//小于0f 补0操作
                str = '0' + str;
            }
            result += str;
        }
        return result;
    }

    /**
     * Hashes the first signing certificate of this app with MD5 as a 32-character lowercase hex
     * string. After the first successful lookup, the cached value is returned.
     */
    public static String getSignMd5Str(Context context) {
        if (pkgHash != null) return pkgHash;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // This early empty return is not cached, so a later call tries again.
            if (packageManager == null || packageName == null) {
                return "";
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            Signature[] s = packageInfo.signatures;
            pkgHash = encryptionMD5(s[0].toByteArray());
            Logger.d("getSignMd5Str: " + pkgHash);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pkgHash = "";
        }
        return pkgHash;
    }

    /**
     * Prefers the stored loginName, then the display name saved in ConfigUtil for this id, and
     * then a masked id. Example: 123456789 becomes 123 + **** + 89, which is 123****89. Ids of
     * seven characters or fewer are returned unmasked.
     */
    public static String getThirdDisplayName(Context ctx, SdkUser sdkUser) {
        String loginName = sdkUser.loginName;
        if (TextUtils.isEmpty(loginName)) {
            loginName = ConfigUtil.getThirdDisplayName(ctx, sdkUser.sdkUserId);//不为空则直接返回，作为清除后覆盖补偿
            if (TextUtils.isEmpty(loginName)) {
                if (sdkUser.sdkUserId.length() <= 7) return sdkUser.sdkUserId;
                return sdkUser.sdkUserId.substring(0, 3) + "****" + sdkUser.sdkUserId.substring(7);
            } else {
                return loginName;
            }
        }
        return loginName;
    }


    /**
     * Falls back in order through nickname, username, the display name saved in ConfigUtil for the
     * suid, and finally the suid itself.
     */
    public static String getThirdDisplayName(Context ctx, LoginResult loginResult) {
        String nickName = loginResult.getNickName();
        String displayName = nickName;
        if(TextUtils.isEmpty(displayName)){
            displayName = loginResult.getUsername();
            if(TextUtils.isEmpty(displayName)){
                displayName = ConfigUtil.getThirdDisplayName(ctx, loginResult.getSuid());
                if (TextUtils.isEmpty(displayName)) {
                    displayName = loginResult.getSuid();
                }
            }
        }
        return displayName;
    }

    /**
     * Starts purchase queries for every supported store helper in turn; the first helper is
     * started through its query timer rather than a direct query.
     */
    public static void queryPurchasesAsync(Activity app) {
        GoogleUtil.startQueryTimer(app);
        OneStoreUtil.queryPurchasesAsync(app);
        MtsUtil.queryPurchasesAsync(app);
        TapTapUtil.queryPurchasesAsync(app);
        RuStoreUtil.queryPurchasesAsync(app);
        AptoideUtil.queryPurchasesAsync(app);
        SamsungUtil.queryPurchasesAsync(app);
    }

    /**
     * Set by checkPurchaseTable, which replaces it with a new Timer on every call.
     */
    private static Timer checkPurchaseTableTimer = null;
}
