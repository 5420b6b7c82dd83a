/*
 * Sends the app's analytics events to an analytics SDK that is reached only through reflection,
 * with two candidate class names given for each SDK type. startDataAnalyze stores the application
 * context and server URL, then a pool task initializes the SDK and stores its shared instance in
 * sDataApi. It also registers two proxy callbacks, so every event picks up fresh game properties
 * and public properties. The track methods do nothing beyond logging until sDataApi is set, so
 * events sent before that task finishes are lost. The payment helpers share cached order state:
 * generateOrderResult and getOrderInfo fill it, and cpPayResult reads it and then clears it.
 */
package com.ralsatec.global.analyze;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralsatec.global.Config;
import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.support.ReflectUtils;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.cache.ThreadPoolHelper;
import com.ralsatec.global.cache.JsonUtils;
import com.ralsatec.global.cache.MarketUtils;
import com.ralsatec.global.cache.NetworkUtils;
import com.ralsatec.global.deviceid.DeviceIds;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.MyCardResult;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IDataEventListener;
import com.ralsatec.global.reflect.AppsflyerUtil;
import com.ralsatec.global.reflect.FirebaseUtil;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAnalyzeUtils {
    /**
     * Written on the caller's thread in startDataAnalyze and read inside the pool task; volatile
     * makes that write visible to the task. A null or empty argument is replaced by the built-in
     * default endpoint.
     */
    public static volatile String SERVER_URL;
    /**
     * Passed as the type tag to the SDK's initialization and to both property registrations;
     * initialDataApi receives it through a parameter of the same name, which shadows this field
     * there.
     */
    public static final String SDK_TYPE = "global";
    private static final String TAG = "hgsdk.data";
    /**
     * Application context saved by either startDataAnalyze overload and null until one of them
     * runs. getPublicProperties, reportLoginMsg, netDomainStatus and trackException(String,
     * Throwable) read it, and they skip their context-dependent work while it is null.
     */
    private static Context sContext;
    /**
     * The analytics instance; null means "not initialized", and isInit and getDataAPI read it
     * under the class lock.
     */
    private static volatile Object sDataApi;
    /**
     * Cached by the OrderResult overload of generateOrderResult, used by cpPayResult when its
     * orderInfo argument is null, and cleared there.
     */
    private static volatile OrderInfo sOrderInfo;
    /**
     * Cached together with sOrderInfo by generateOrderResult(OrderResult…) and cleared by
     * cpPayResult; the MyCardResult overload does not touch it.
     */
    private static volatile OrderResult sOrderResult;
    /**
     * Set by the public getOrderInfo(Context, …) event and used by cpPayResult as the fallback for
     * a null payType.
     */
    private static volatile String sPayType;

    /**
     * Makes two reflective static calls in order: the SDK's initialization with the URL and type,
     * then sharedInstance with the application context. The result of the second call becomes
     * sDataApi.
     */
    private static void initialDataApi(Context context, String serverURL, String SDK_TYPE) {
        try {
            ReflectUtils.invokeStaticMethodFromLoader("com.hero.analytics.android.sdk.DataAPI", "com.ultra.analytics.android.sdk.DataAPI", "initialDataApi", new Object[]{context, serverURL, SDK_TYPE}, new Class[]{Context.class, String.class, String.class});
            // Storing the instance is the last step, so isInit turns true only after the
            // initialization call has returned. If either call throws, the catch block leaves
            // sDataApi unchanged.
            sDataApi = ReflectUtils.invokeStaticMethodFromLoader("com.hero.analytics.android.sdk.DataAPI", "com.ultra.analytics.android.sdk.DataAPI", "sharedInstance", new Object[]{context.getApplicationContext()}, new Class[]{Context.class});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the public property set that the dynamic super properties proxy returns. It is
     * rebuilt on each proxy call, so the push token, device ids and config reflect their current
     * values. A missing config yields empty ids. Without sContext, the game version and device id
     * keys are omitted rather than blanked. Any exception makes the method return null.
     */
    private static JSONObject getPublicProperties() {
        try {
            JSONObject object = new JSONObject();
            Config config = Global.getInstance().getConfig();
            if (config != null) {
                object.put("$hgsdk_project_id", config.getProjectId());
                object.put("$hgsdk_product_id", config.getProductCode());
                object.put("$hgsdk_product_key", config.getProductKey());
            } else {
                object.put("$hgsdk_project_id", "");
                object.put("$hgsdk_product_id", "");
                object.put("$hgsdk_product_key", "");
            }
            // The same literal is reported as both the SDK version and the channel version below.
            object.put("$hgsdk_version", "5.0.0.28");
            if (sContext != null) {
                object.put("$game_version", getAppVersionName(sContext));
            }
            // Null AppsFlyer values become empty strings, so these two keys are present on every
            // event.
            String appsFlyerUID = AppsflyerUtil.getAppsFlyerUID(null);
            String afVersion = AppsflyerUtil.getVersion();
            if (appsFlyerUID == null) {
                appsFlyerUID = "";
            }
            object.put("$appsflyer_id", appsFlyerUID);
            if (afVersion == null) {
                afVersion = "";
            }
            object.put("$af_version", afVersion);
            object.put("$channel_version", "5.0.0.28");
            if (sContext != null) {
                // The device id, cached GAID and services id are only added once sContext exists,
                // because each lookup needs a context.
                object.put("$hgsdk_device_id", DeviceUtils.getDeviceIdNow(sContext));
                object.put("$hgsdk_gaid", DeviceIds.getCachedGaid());
                object.put("$hgsdk_gfsid", DeviceIds.getGservicesId(sContext));
            }
            String pushToken = FirebaseUtil.getToken();
            object.put("$push_token", pushToken == null ? "" : pushToken);
            // The type is "firebase" only for a non-empty token. A null token gives push_token ""
            // and push_type "", and an empty token gives the same pair.
            object.put("$push_type", (pushToken == null || pushToken.isEmpty()) ? "" : "firebase");
            // Sent as the string "1" or "0", not as a boolean.
            object.put("is_upv", Global.getInstance().isPureUSDKVersion() ? "1" : "0");
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads versionName from the package manager entry for the app's own package; a
     * NameNotFoundException returns an empty string instead of propagating.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Builds the per-event game properties from the current login result, config and role in
     * Global. Each missing object writes empty strings for its keys, so the set of keys stays the
     * same before login and after it. Any exception returns null.
     */
    private static JSONObject getGameProperties() {
        try {
            JSONObject object = new JSONObject();
            LoginResult result = Global.getInstance().getLoginResult();
            if (result != null) {
                object.put("user_id", result.getSuid());
            } else {
                object.put("user_id", "");
            }
            Config config = Global.getInstance().getConfig();
            if (config != null) {
                object.put("game_id", config.getGameId());
            } else {
                object.put("game_id", "");
            }
            RoleInfo info = Global.getInstance().getRoleInfoResult();
            if (info != null) {
                object.put("role_id", info.getRoleId());
                object.put("role_name", info.getRoleName());
                object.put("role_level", info.getRoleLevel());
                object.put("server_id", info.getServerId());
                object.put("server_name", info.getServerName());
            } else {
                object.put("role_id", "");
                object.put("role_name", "");
                object.put("role_level", "");
                object.put("server_id", "");
                object.put("server_name", "");
            }
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps getGameProperties in a dynamic proxy that implements the SDK's game-properties
     * interface, then passes it to registerGameProperties(String, interface) on the instance.
     * Nothing is registered while isInit is false, so this must run after initialDataApi, as the
     * startDataAnalyze task does.
     */
    public static void registerGameProperties(final Context context) {
        try {
            if (isInit()) {
                final Object sdApi = getDataAPI(context);
                // Resolves the interface class from the two candidate names; the proxy below has
                // to implement the class that the running SDK actually declares.
                Class gameProperties = BusinessHelper.forNameOrFallback("com.hero.analytics.android.sdk.DataGameProperties",
                        "com.ultra.analytics.android.sdk.DataGameProperties");
                // The proxy uses the instance's class loader so the interface is visible to it.
                // The handler ignores the method and its arguments and returns a freshly built
                // getGameProperties() object on every call.
                ReflectUtils.invokeInstanceMethodWithTypes(sdApi, "registerGameProperties", new Object[]{SDK_TYPE, Proxy.newProxyInstance(sdApi.getClass().getClassLoader(), new Class[]{gameProperties}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return getGameProperties();
                    }
                })}, new Class[]{String.class, gameProperties});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as registerGameProperties, but the proxy implements the dynamic super
     * properties interface and returns getPublicProperties() on every call, so device and push
     * data are read when each event is built.
     */
    public static void registerDynamicSuperProperties(final Context context) {
        try {
            if (isInit()) {
                final Object sdApi = getDataAPI(context);
                Class dynamicProperties = BusinessHelper.forNameOrFallback("com.hero.analytics.android.sdk.DataDynamicSuperProperties",
                        "com.ultra.analytics.android.sdk.DataDynamicSuperProperties");
                ReflectUtils.invokeInstanceMethodWithTypes(sdApi, "registerDynamicSuperProperties", new Object[]{SDK_TYPE, Proxy.newProxyInstance(sdApi.getClass().getClassLoader(), new Class[]{dynamicProperties}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return getPublicProperties();
                    }
                })}, new Class[]{String.class, dynamicProperties});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the context and URL on the calling thread, then queues initialization and both
     * property registrations as one pool task. Running them in that order inside one task means
     * the registrations see sDataApi already set. The method returns before the task ends; track
     * calls made in between fail isInit and are only logged.
     */
    public static void startDataAnalyze(Context context, String serverURL) {
        try {
            Log.d(TAG, "ini");
            sContext = context.getApplicationContext();
            SERVER_URL = serverURL;
            // TextUtils.isEmpty covers both null and "", so either one selects the default
            // endpoint.
            if (TextUtils.isEmpty(SERVER_URL)) {
                SERVER_URL = "https://data-track.example/v3/track/android/data";
            }
            // The task receives the caller's context; initialDataApi itself converts it to the
            // application context for the sharedInstance call.
            final Context finalContext = context;
            ThreadPoolHelper.getInstance().execute(new Runnable() {
                public void run() {
                    DataAnalyzeUtils.initialDataApi(finalContext, DataAnalyzeUtils.SERVER_URL, DataAnalyzeUtils.SDK_TYPE);
                    DataAnalyzeUtils.registerGameProperties(finalContext);
                    DataAnalyzeUtils.registerDynamicSuperProperties(finalContext);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the SDK's static startGlobalDataApi with the app key, extra map, project code and
     * debug flag. The primitive types Integer.TYPE and Boolean.TYPE let reflection match an (…,
     * int, boolean) signature. Unlike the other overload, this one leaves sDataApi untouched, so
     * the track methods here forward events only once the first overload has stored an instance.
     */
    public static void startDataAnalyze(Context context, String appKey, Map<String, String> extend, int projectCode, boolean debug) {
        try {
            Log.d(TAG, "ini");
            sContext = context.getApplicationContext();
            ReflectUtils.invokeStaticMethodFromLoader("com.hero.analytics.android.sdk.DataAPI", "com.ultra.analytics.android.sdk.DataAPI", "startGlobalDataApi", new Object[]{context, appKey, extend, Integer.valueOf(projectCode), Boolean.valueOf(debug)}, new Class[]{Context.class, String.class, Map.class, Integer.TYPE, Boolean.TYPE});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once initialDataApi has stored a non-null instance; every forwarding path checks it
     * before reaching the SDK.
     */
    private static boolean isInit() {
        boolean z;
        synchronized (DataAnalyzeUtils.class) {
            z = sDataApi != null;
        }
        return z;
    }

    /**
     * The context argument is not used; the method returns the current instance, which is null
     * before initialization.
     */
    private static synchronized Object getDataAPI(Context context) {
        Object obj;
        synchronized (DataAnalyzeUtils.class) {
            obj = sDataApi;
        }
        return obj;
    }

    /**
     * Logs first, so login and payment steps appear in logcat even before initialization. After
     * the isInit check, the reflective track(name, json) call runs on the thread pool, so the
     * caller never waits on the SDK.
     */
    public static void track(Context context, String trackName, JSONObject json) {
        log(trackName, json);
        if (!isInit()) {
            return;
        }
        ThreadPoolHelper.getInstance().execute(new Runnable() {
            public void run() {
                ReflectUtils.invokeInstanceMethod(getDataAPI(context), "track", new Object[]{trackName, json});
            }
        });
    }

    /**
     * Same as the JSON overload, but it calls the SDK's single-argument track(name), and the log
     * line carries no reason.
     */
    public static void track(Context context, String trackName) {
        log(trackName, null);
        if (!isInit()) {
            return;
        }
        ThreadPoolHelper.getInstance().execute(new Runnable() {
            public void run() {
                ReflectUtils.invokeInstanceMethod(getDataAPI(context), "track", new Object[]{trackName});
            }
        });
    }

    /**
     * Pairs keys[i] with values[i] and sends the event synchronously, without the log step. If
     * values is shorter than keys, the out-of-range exception is caught and the pairs already
     * added are still sent. For example, keys {a,b,c} with values {1,2} sends {a:1,b:2}. A null
     * keys array sends an empty object.
     */
    public static void track(Context context, String eventName, String[] keys, String[] values) {
        if (!isInit()) {
            return;
        }
        JSONObject object = new JSONObject();
        int i = 0;
        try {
            for (; i < keys.length; i++) {
                object.put(keys[i], values[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ReflectUtils.invokeInstanceMethod(getDataAPI(context), "track", new Object[]{eventName, object});
    }

    /**
     * Passing the declared parameter types lets reflection select the (View) signature whatever
     * subclass the view is.
     */
    public static void trackViewAppClick(Context context, View view) {
        if (!isInit()) {
            return;
        }
        ReflectUtils.invokeInstanceMethodWithTypes(getDataAPI(context), "trackViewAppClick", new Object[]{view}, new Class[]{View.class});
    }

    /**
     * Same as the single-view form, but it selects the SDK's (View, JSONObject) overload so extra
     * properties travel with the click.
     */
    public static void trackViewAppClick(Context context, View view, JSONObject properties) {
        if (!isInit()) {
            return;
        }
        ReflectUtils.invokeInstanceMethodWithTypes(getDataAPI(context), "trackViewAppClick", new Object[]{view, properties}, new Class[]{View.class, JSONObject.class});
    }

    /**
     * The context is both the lookup argument (ignored by getDataAPI) and the single argument
     * handed to the SDK's trackWindow.
     */
    public static void trackWindow(Context context) {
        if (!isInit()) {
            return;
        }
        ReflectUtils.invokeInstanceMethodWithTypes(getDataAPI(context), "trackWindow", new Object[]{context}, new Class[]{Context.class});
    }

    /**
     * Logs the message with the throwable's message appended, then forwards synchronously if
     * initialized. A null throwable is logged as the bare message and still forwarded.
     */
    public static void trackException(Context context, String message, Throwable throwable) {
        logE(message, throwable);
        if (!isInit()) {
            return;
        }
        ReflectUtils.invokeInstanceMethodWithTypes(getDataAPI(context), "trackException", new Object[]{message, throwable}, new Class[]{String.class, Throwable.class});
    }

    /**
     * Variant for callers without a context. It relies on sContext, so before startDataAnalyze the
     * exception is logged but never forwarded.
     */
    public static void trackException(String message, Throwable throwable) {
        logE(message, throwable);
        if (isInit() && sContext != null) {
            trackException(sContext, message, throwable);
        }
    }

    /**
     * Calls the SDK's static mCSessionPlus on the pool thread without checking isInit, because it
     * is a static call rather than a call on the instance. A null context is logged and ignored
     * before anything is queued.
     */
    public static void mCSessionPlus(final Context context, final boolean reset) {
        Log.d(TAG, "mCSessionPlus...reset=" + reset);
        if (context == null) {
            Log.d(TAG, "plus...null context");
            return;
        }
        try {
            ThreadPoolHelper.getInstance().execute(new Runnable() {
                public void run() {
                    ReflectUtils.invokeStaticMethodFromLoader("com.hero.analytics.android.sdk.DataAPI", "com.ultra.analytics.android.sdk.DataAPI", "mCSessionPlus", new Object[]{context, Boolean.valueOf(reset)}, new Class[]{Context.class, Boolean.TYPE});
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience form that merges an empty JSON object, so only the order fields are sent.
     */
    public static void webPay(Context context, String trackName, OrderInfo orderInfo) {
        webPay(context, trackName, orderInfo, new JSONObject());
    }

    /**
     * The order part is built with a null OrderResult, so it holds only the cp_order and goods_id
     * values from orderInfo. It is then merged with the caller's JSON. A JSONException during the
     * build or merge is printed, and no event is sent.
     */
    public static void webPay(Context context, String trackName, OrderInfo orderInfo, JSONObject json) {
        try {
            track(context, trackName, JsonUtils.merge(getJsonOrder((OrderResult) null, orderInfo), json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only events whose names start with g_l_ or g_p_. If the JSON has a reason key, it is
     * appended, so for example name g_p_order_get with reason "timeout" logs
     * "g_p_order_get/timeout". Any exception while doing so falls back to logging the bare name.
     */
    private static void log(String trackName, JSONObject json) {
        try {
            if (trackName.startsWith("g_l_") || trackName.startsWith("g_p_")) {
                if (json == null || !json.has("reason")) {
                    Log.d(TAG, trackName);
                } else {
                    Log.d(TAG, trackName + "/" + json.getString("reason"));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, trackName);
        }
    }

    /**
     * Unlike log, it writes every message whatever its prefix, appending the throwable's message
     * when one is given.
     */
    private static void logE(String trackName, Throwable throwable) {
        try {
            if (throwable != null) {
                Log.d(TAG, trackName + "/" + throwable.getMessage());
            } else {
                Log.d(TAG, trackName);
            }
        } catch (Exception e) {
            Log.d(TAG, trackName);
        }
    }

    /**
     * Builds the login event with the time, login type, uid, network name, model and OS release.
     * The same data goes to the AppsFlyer login event as a Bundle and to the analytics SDK as
     * hg_af_login, using the stored sContext. loginResult must be non-null, because only
     * JSONException is caught here.
     */
    public static void reportLoginMsg(final Context context, final LoginResult loginResult) {
        try {
            JSONObject json = new JSONObject();
            // The millisecond timestamp is stored as a string, so it converts to the Bundle
            // without change.
            json.put("hg_time", "" + System.currentTimeMillis());
            json.put("hg_login_type", loginResult.getLoginType());
            json.put("hg_uid", loginResult.getSuid());
            // The carrier field is written as an empty string; no carrier lookup is made.
            json.put("hg_carrier", "");
            json.put("hg_network_type", NetworkUtils.getNetworkName(context));
            String model = Build.MODEL;
            // A null or empty model becomes "UNKNOWN"; any other value is trimmed of surrounding
            // whitespace.
            if (TextUtils.isEmpty(model)) {
                model = "UNKNOWN";
            } else {
                model = model.trim();
            }
            json.put("hg_model", model);
            String os = Build.VERSION.RELEASE;
            // Only null is replaced here; an empty release string passes through unchanged.
            if (os == null) {
                os = "UNKNOWN";
            }
            json.put("hg_os_version", os);
            MarketUtils.getInstance().sendAppsflyerEvent("hg_af_login", jsonToBundle(json));
            track(sContext, "hg_af_login", json);
            Log.d(TAG, "reportLoginMsg...json=" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key as a string through optString, so non-string values become their
     * text form. For example, a numeric hg_amount of 4.99 becomes "4.99", and a nested object
     * becomes its JSON text.
     */
    private static Bundle jsonToBundle(JSONObject object) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            bundle.putString(key, object.optString(key));
        }
        return bundle;
    }

    /**
     * Starts from the private getOrderInfo result, then adds the pay type, time, role id (only
     * when a role is known), network, blank carrier, model and OS. The event goes to AppsFlyer and
     * to the analytics SDK as hg_af_pay. goodsId only appears in the debug log; hg_goods_id comes
     * solely from orderResult.
     */
    public static void reportPayMsg(final Context context, String orderId, double amount, String currency, String goodsId, OrderResult orderResult, String payType) {
        try {
            Log.d(TAG, "reportPayMsg...order=" + orderId + ", amount=" + amount + ", currency=" + currency + ", goodsId=" + goodsId + ", payType=" + payType);
            JSONObject json = getOrderInfo(orderResult, orderId, amount, currency);
            json.put("hg_pay_type", payType);
            json.put("hg_time", "" + System.currentTimeMillis());
            RoleInfo roleInfo = Global.getInstance().getRoleInfoResult();
            if (roleInfo != null) {
                json.put("hg_role_id", roleInfo.getRoleId());
            }
            json.put("hg_network_type", NetworkUtils.getNetworkName(context));
            json.put("hg_carrier", "");
            String model = Build.MODEL;
            if (TextUtils.isEmpty(model)) {
                model = "UNKNOWN";
            } else {
                model = model.trim();
            }
            json.put("hg_model", model);
            String os = Build.VERSION.RELEASE;
            if (os == null) {
                os = "UNKNOWN";
            }
            json.put("hg_os_version", os);
            MarketUtils.getInstance().sendAppsflyerEvent("hg_af_pay", jsonToBundle(json));
            track(context, "hg_af_pay", json);
            Log.d(TAG, "reportPayMsg...json=" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the order id, amount, currency and goods id from orderResult, then lets explicit
     * arguments override them. An amount overrides only when it is above 0, and a currency or
     * order id only when non-empty. For example, a result of 9.99 USD with arguments 0 and ""
     * stays 9.99 USD, while an amount of 4.99 replaces it.
     */
    private static JSONObject getOrderInfo(OrderResult orderResult, String orderId, double amount, String currency) throws JSONException {
        JSONObject object = new JSONObject();
        if (orderResult != null) {
            object.put("hg_order_id", orderResult.getHgOrderNum());
            object.put("hg_amount", orderResult.getAmount());
            object.put("hg_currency", orderResult.getCurrency());
            object.put("hg_goods_id", orderResult.getGoodsId());
        }
        if (amount > 0.0d) {
            object.put("hg_amount", amount);
        }
        if (!TextUtils.isEmpty(currency)) {
            object.put("hg_currency", currency);
        }
        if (!TextUtils.isEmpty(orderId)) {
            object.put("hg_order_id", orderId);
        }
        Log.d(TAG, "getOrderInfo...json=" + object.toString());
        return object;
    }

    /**
     * Registers a proxy that implements the SDK's event listener interface and forwards each
     * trackEvent(JSONObject) call to the listener as JSON text. Other methods are ignored and
     * return null. Called before initialization it registers nothing, so it must follow the
     * startDataAnalyze task.
     */
    public static void setDataEventListener(final IDataEventListener listener) {
        try {
            Log.d(TAG, "st lsnr");
            if (isInit()) {
                Class eventListenerClass = BusinessHelper.forNameOrFallback("com.hero.analytics.android.sdk.listener.SAEventListener",
                        "com.ultra.analytics.android.sdk.listener.SAEventListener");
                Object eventListener = Proxy.newProxyInstance(sDataApi.getClass().getClassLoader(), new Class[]{eventListenerClass}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            // A call with no arguments arrives with null args; the resulting
                            // exception is caught by the inner block, and null is returned.
                            if (listener != null && method.getName().equals("trackEvent") && args.length == 1 && (args[0] instanceof JSONObject)) {
                                listener.trackEvent(args[0].toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                ReflectUtils.invokeInstanceMethodWithTypes(sDataApi, "addEventListener", new Object[]{eventListener}, new Class[]{eventListenerClass});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the market SDK classes by single fixed names, with no fallback. Any failure to find
     * them or to call the setter is caught as a Throwable, and nothing is registered.
     */
    public static void setMarketOnTrackEventListener(final Context context) {
        Log.d(TAG, "setMarketOnTrackEventListener");
        try {
            Class marketSDKClass = Class.forName("com.ultra.market.MarketSDK");
            Class onTrackEventListener = Class.forName("com.ultra.market.third.interfaces.OnTrackEventListener");
            Method setOnTrackEventListener = marketSDKClass.getMethod("setOnTrackEventListener", new Class[]{onTrackEventListener});
            setOnTrackEventListener.setAccessible(true);
            // The proxy turns onTrackEvent(name, jsonText) into a call to track here. An empty or
            // null text becomes an empty object. Text that is not valid JSON throws inside the
            // handler, is caught, and drops that event.
            Object proxyObject = Proxy.newProxyInstance(context.getClassLoader(), new Class[]{onTrackEventListener}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        Log.d(TAG, "marketOnTrackEvent invoke");
                        if (method.getName().equals("onTrackEvent") && args.length == 2 &&
                                (args[0] instanceof String) && (args[1] instanceof String)) {
                            JSONObject jsonObject;
                            String str = (String) args[1];
                            if (TextUtils.isEmpty(str)) {
                                jsonObject = new JSONObject();
                            } else {
                                jsonObject = new JSONObject((String) args[1]);
                            }
                            track(context, (String) args[0], jsonObject);
                            Log.d(TAG, "marketOnTrackEvent..track start..event=" + args[0] + ",json=" + args[1]);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return null;
                }
            });
            setOnTrackEventListener.invoke(marketSDKClass, proxyObject);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Marks the login screen being shown; the g_l_ prefix means the name is also written to
     * logcat.
     */
    public static void showLoginWindow(Context context) {
        track(context, "g_l_view_start");
    }

    /**
     * Records that the game asked for login; it uses the property-free track form.
     */
    public static void cpClickLogin(Context context) {
        track(context, "g_l_call");
    }

    /**
     * Records a login request made without the UI; this name lacks the g_l_ prefix, so log does
     * not print it.
     */
    public static void cpClickLoginNoUI(Context context) {
        track(context, "login_click_bg");
    }

    /**
     * Records the chosen login type with its interface and one-key flags as strings.
     */
    public static void chooseLoginType(Context context, String isInterface, String loginType, String isOneKeyLog) {
        try {
            JSONObject object = new JSONObject();
            object.put("is_interface", isInterface);
            object.put("login_type", loginType);
            object.put("is_one_key_log", isOneKeyLog);
            track(context, "g_l_chologtype", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three fields as chooseLoginType, sent under a separate event name for the third-party
     * login call.
     */
    public static void callChooseLoginType(Context context, String isInterface, String loginType, String isOneKeyLog) {
        try {
            JSONObject object = new JSONObject();
            object.put("is_interface", isInterface);
            object.put("login_type", loginType);
            object.put("is_one_key_log", isOneKeyLog);
            track(context, "g_l_call3log", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the single type value under the g_l_call_hg_type event.
     */
    public static void callHgActivityType(Context context, String type) {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            track(context, "g_l_call_hg_type", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the third-party login result with its reason, which log appends to the logcat line.
     * When isSuccess equals "0", it also queues mCSessionPlus without a reset. isSuccess must be
     * non-null, because only JSONException is caught.
     */
    public static void loginCallBack(Context context, String isInterface, String loginType, String isOneKeyLog, String isSuccess, String reason) {
        try {
            JSONObject object = new JSONObject();
            object.put("is_interface", isInterface);
            object.put("login_type", loginType);
            object.put("is_one_key_log", isOneKeyLog);
            object.put("is_success", isSuccess);
            object.put("reason", reason);
            track(context, "g_l_back3log", object);
            if (isSuccess.equals("0")) {
                mCSessionPlus(context, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields and session step as loginCallBack, but for the login check result event;
     * isSuccess must be non-null here too.
     */
    public static void loginCheckCallBack(Context context, String isInterface, String loginType, String isOneKeyLog, String isSuccess, String reason) {
        try {
            JSONObject object = new JSONObject();
            object.put("is_interface", isInterface);
            object.put("login_type", loginType);
            object.put("is_one_key_log", isOneKeyLog);
            object.put("is_success", isSuccess);
            object.put("reason", reason);
            track(context, "g_l_getcheckmsg", object);
            if (isSuccess.equals("0")) {
                mCSessionPlus(context, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields as loginCallBack, but it triggers no session step.
     */
    public static void loginUserAccount(Context context, String isInterface, String loginType, String isOneKeyLog, String isSuccess, String reason) {
        try {
            JSONObject object = new JSONObject();
            object.put("is_interface", isInterface);
            object.put("login_type", loginType);
            object.put("is_one_key_log", isOneKeyLog);
            object.put("is_success", isSuccess);
            object.put("reason", reason);
            track(context, "g_l_backchamsg_to_u", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain event with no properties.
     */
    public static void switchAccount(Context context) {
        track(context, "g_switch_account");
    }

    /**
     * Caches orderResult and orderInfo before tracking, so a later cpPayResult with null arguments
     * can report the same order.
     */
    public static void generateOrderResult(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType, String result, String reason) {
        try {
            sOrderResult = orderResult;
            sOrderInfo = orderInfo;
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_order_get", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The MyCardResult overload builds its fields through the private getJsonOrder and does not
     * update the cached order state.
     */
    public static void generateOrderResult(Context context, MyCardResult orderResult, OrderInfo orderInfo, String payType, String result, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_order_get", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the order being handed to payment, with the same fields as generateOrderResult but
     * without caching.
     */
    public static void generateOrderToPay(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType, String result, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_order_topay", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MyCardResult variant of the hand-to-payment event; no caching.
     */
    public static void generateOrderToPay(Context context, MyCardResult orderResult, OrderInfo orderInfo, String payType, String result, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_order_topay", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides tracking, it caches payType for cpPayResult. It shares its name with the private
     * getOrderInfo builder but has a different parameter list and purpose.
     */
    public static void getOrderInfo(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType) {
        try {
            sPayType = payType;
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            track(context, "g_p_orderto_gs", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * payType fills both channel and pay_type, ticket becomes ticket_id, and orderId becomes
     * channel_order.
     */
    public static void getTicketFromServer(Context context, OrderResult orderResult, OrderInfo orderInfo, String orderId, String ticket, String payType, String result, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("channel", payType);
            object.put("pay_type", payType);
            object.put("ticket_id", ticket);
            object.put("channel_order", orderId);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_getcheck_ticket", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here orderNum goes into ticket_id and ticket into channel_order, the reverse of the
     * parameter names.
     */
    public static void getTicketFromSDK(Context context, String ticket, String orderNum, OrderResult orderResult, OrderInfo orderInfo, String payType) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("ticket_id", orderNum);
            object.put("channel_order", ticket);
            track(context, "g_p_get_ticket", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as getTicketFromSDK, with orderNum going to ticket_id and ticket to
     * channel_order, under the fill-order event name.
     */
    public static void getTicketFromFillOrder(Context context, String ticket, String orderNum, OrderResult orderResult, OrderInfo orderInfo, String payType) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("ticket_id", orderNum);
            object.put("channel_order", ticket);
            track(context, "g_p_get_fill_order_ticket", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as getTicketFromFillOrder, plus in_app sent as the number 1 or 0.
     */
    public static void getCheckTicketFromFillOrder(Context context, String ticket, String orderNum, OrderResult orderResult, OrderInfo orderInfo, String payType, boolean inApp) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("ticket_id", orderNum);
            object.put("channel_order", ticket);
            object.put("in_app", inApp ? 1 : 0);
            track(context, "g_p_get_check_fill_order_ticket", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * orderNum becomes ticket_id and ticket becomes channel_order, and channel fills both channel
     * and pay_type.
     */
    public static void sendTicketToServer(Context context, OrderResult orderResult, OrderInfo orderInfo, String ticket, String orderNum, String channel) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("ticket_id", orderNum);
            object.put("channel_order", ticket);
            object.put("channel", channel);
            object.put("pay_type", channel);
            track(context, "g_p_back_ticket_togs", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared order payload; amount and total_amount carry the same value. With both
     * arguments null the result is empty. JSONObject.put with a null value removes the key, so a
     * null goods id from orderResult also removes the goods_id copied from orderInfo.
     */
    public static JSONObject getJsonOrder(OrderResult orderResult, OrderInfo orderInfo) throws JSONException {
        JSONObject object = new JSONObject();
        if (orderInfo != null) {
            object.put("cp_order", orderInfo.getCpOrder());
            object.put("goods_id", orderInfo.getGoodsId());
        }
        // values from the order result take precedence over the game's order info
        if (orderResult != null) {
            object.put("goods_id", orderResult.getGoodsId());
            object.put("goods_name", orderResult.getGoodsName());
            object.put("coin_type", orderResult.getCurrency());
            object.put("amount", orderResult.getAmount());
            object.put("goods_info", orderResult.getGoodsDesc());
            object.put("gsdk_order", orderResult.getHgOrderNum());
            object.put("total_amount", orderResult.getAmount());
        }
        return object;
    }

    /**
     * MyCardResult variant: result fields first, then cp_order. It omits goods_info and never
     * takes goods_id from orderInfo.
     */
    private static JSONObject getJsonOrder(MyCardResult orderResult, OrderInfo orderInfo) throws JSONException {
        JSONObject object = new JSONObject();
        if (orderResult != null) {
            object.put("goods_id", orderResult.getGoodsId());
            object.put("goods_name", orderResult.getGoodsName());
            object.put("coin_type", orderResult.getCurrency());
            object.put("amount", orderResult.getAmount());
            object.put("gsdk_order", orderResult.getHgOrderNum());
            object.put("total_amount", orderResult.getAmount());
        }
        if (orderInfo != null) {
            object.put("cp_order", orderInfo.getCpOrder());
        }
        return object;
    }

    /**
     * Marks the start of loading the pay list, carrying only the order payload.
     */
    public static void getPayList(Context context, OrderResult orderResult, OrderInfo orderInfo) {
        try {
            track(context, "g_p_paylist_start", getJsonOrder(orderResult, orderInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the pay list text, the result (the isList argument) and the reason to the order
     * payload.
     */
    public static void returnPayList(Context context, OrderResult orderResult, OrderInfo orderInfo, String payList, String isList, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_list", payList);
            object.put("result", isList);
            object.put("reason", reason);
            track(context, "g_p_paylist_get", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the pay list window opening, with the order payload only.
     */
    public static void showPayListWindow(Context context, OrderResult orderResult, OrderInfo orderInfo) {
        try {
            track(context, "g_p_list_layout_start", getJsonOrder(orderResult, orderInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent through EventTracker rather than track, as one array of alternating keys and values.
     * orderNum is labelled developerPayload and param1 is labelled goodsId.
     */
    public static void checkPurchasesAvailability(Context context, String payType, String orderNum, String param1) {
        EventTracker.track(context, "g_p_checkPurchasesAvailability", new Object[]{"PayType", payType, "developerPayload", orderNum, "goodsId", param1});
    }

    /**
     * Same key layout as checkPurchasesAvailability, under the billing connection start event.
     */
    public static void startBillingConnection(Context context, String payType, String orderNum, String param1) {
        EventTracker.track(context, "g_p_startBillingConnection", new Object[]{"PayType", payType, "developerPayload", orderNum, "goodsId", param1});
    }

    /**
     * Adds responseCode, boxed as an Integer, to the same alternating key and value layout.
     */
    public static void startBillingConnectionFinish(Context context, String payType, String orderNum, String param1, int responseCode) {
        EventTracker.track(context, "g_p_startBillingConnection_finish", new Object[]{"PayType", payType, "developerPayload", orderNum, "goodsId", param1, "responseCode", Integer.valueOf(responseCode)});
    }

    /**
     * Same key layout as startBillingConnection, for the connection error event.
     */
    public static void startBillingConnectionError(Context context, String payType, String orderNum, String param1) {
        EventTracker.track(context, "g_p_startBillingConnection_error", new Object[]{"PayType", payType, "developerPayload", orderNum, "goodsId", param1});
    }

    /**
     * Carries only the pay type.
     */
    public static void queryPurchasesAsync(Context context, String payType) {
        EventTracker.track(context, "g_p_queryPurchasesAsync", new Object[]{"PayType", payType});
    }

    /**
     * Uses EventTracker.trackNamed with an extra "result" argument. orderNum is labelled
     * purchaseId and result is labelled purchaseState.
     */
    public static void queryPurchasesAsyncResult(Context context, String payType, String result, String orderNum) {
        EventTracker.trackNamed(context, "g_p_queryPurchasesAsync", "result", new Object[]{"PayType", payType, "purchaseState", result, "purchaseId", orderNum});
    }

    /**
     * Fills null arguments from the cached order, order info and pay type, then sends the event.
     * The cache is cleared after the try block, so it is emptied even when building the JSON
     * fails. For example, generateOrderResult(r, i), then getOrderInfo(…, "card"), then
     * cpPayResult(null, null, null, …) reports r, i and "card"; a second such call reports none of
     * them.
     */
    public static void cpPayResult(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType, String result, String reason) {
        try {
            if (orderResult == null) {
                orderResult = sOrderResult;
            }
            if (orderInfo == null) {
                orderInfo = sOrderInfo;
            }
            if (payType == null) {
                payType = sPayType;
            }
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_backpaymsg_tou", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sOrderInfo = null;
        sOrderResult = null;
        sPayType = null;
    }

    /**
     * Records the result returned by the third-party payment with pay type, result and reason; it
     * reads and writes no cached state.
     */
    public static void thirdPayResult(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType, String result, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            object.put("result", result);
            object.put("reason", reason);
            track(context, "g_p_getpaymsg", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the pay method the user picked, added to the order payload.
     */
    public static void selectPayMethod(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            track(context, "g_p_choice_type", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the payment call, carrying the order payload only.
     */
    public static void callPayMethod(Context context, OrderResult orderResult, OrderInfo orderInfo) {
        try {
            track(context, "g_p_call", getJsonOrder(orderResult, orderInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result argument is stored under pay_type.
     */
    public static void callThirdPay(Context context, String result) {
        try {
            JSONObject object = new JSONObject();
            object.put("pay_type", result);
            track(context, "g_p_call_third_pay", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The help flag is sent as the string "1" or "0".
     */
    public static void clickLoginHelp(Context context, boolean ai) {
        try {
            JSONObject object = new JSONObject();
            object.put("ai_help", ai ? "1" : "0");
            track(context, "g_l_click_help", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event name comes from the caller, and helpType and name become help_type and help_value.
     */
    public static void payCancelDialogInfo(Context context, String trackName, String helpType, String name) {
        try {
            JSONObject object = new JSONObject();
            object.put("help_type", helpType);
            object.put("help_value", name);
            track(context, trackName, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the retain switch and five-day values along with the help type and value.
     */
    public static void payCancelDialogRetainSwitch(Context context, String helpType, String helpValue, String retainSwitch, String fiveDay) {
        try {
            JSONObject object = new JSONObject();
            object.put("retain_switch", retainSwitch);
            object.put("five_day", fiveDay);
            object.put("help_type", helpType);
            object.put("help_value", helpValue);
            track(context, "g_p_retain_switch", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event name comes from the caller, and the message is sent under msg.
     */
    public static void payError(Context context, String trackName, String msg) {
        try {
            JSONObject object = new JSONObject();
            object.put("msg", msg);
            track(context, trackName, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records item delivery for an order with its pay type, under g_p_item_flow.
     */
    private static void goodArrive(Context context, OrderResult orderResult, OrderInfo orderInfo, String payType) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("pay_type", payType);
            track(context, "g_p_item_flow", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The code argument is sent as result next to the reason.
     */
    public static void clientGetOrderInfo(Context context, OrderResult orderResult, OrderInfo orderInfo, String code, String reason) {
        try {
            JSONObject object = getJsonOrder(orderResult, orderInfo);
            object.put("result", code);
            object.put("reason", reason);
            track(context, "g_p_getumsg", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user's choice under type.
     */
    public static void userDealResult(Context context, String type) {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            track(context, "g_deal_result", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void popUserDealStart(Context context) {
        track(context, "g_deal_start");
    }

    public static void popUserDealEnd(Context context) {
        track(context, "g_deal_end");
    }

    /**
     * The error code is converted to a string for status.
     */
    public static void netError(Context context, String domain, int errorCode, String errorMsg) {
        try {
            JSONObject object = new JSONObject();
            object.put("domain", domain);
            object.put("status", String.valueOf(errorCode));
            object.put("msg", errorMsg);
            track(context, "g_params_error", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the stored sContext, so nothing is sent until startDataAnalyze has run. The delay and
     * the status are both sent as strings.
     */
    public static void netDomainStatus(String domain, long codeTime, int errorCode, String errorMsg) {
        try {
            if (sContext != null) {
                JSONObject object = new JSONObject();
                object.put("domain", domain);
                object.put("delay", String.valueOf(codeTime));
                object.put("status", String.valueOf(errorCode));
                object.put("msg", errorMsg);
                track(sContext, "net_status", object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds user_id only when logged in, unlike getGameProperties, which blanks it. oper_type is
     * omitted when type equals "0". type must be non-null, because only JSONException is caught.
     */
    public static void buriedPoint(Context context, String trackName, String type, String success, String reason) {
        try {
            JSONObject object = new JSONObject();
            LoginResult result = Global.getInstance().getLoginResult();
            if (result != null) {
                object.put("user_id", result.getSuid());
            }
            object.put("game_id", Global.getInstance().getGameId());
            object.put("is_success", success);
            object.put("reason", reason);
            if (!type.equals("0")) {
                object.put("oper_type", type);
            }
            track(context, trackName, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The code goes under reason, and the event name starts with g_l_, so log writes it as
     * "g_l_getagerange/" plus the code. A JSONException is swallowed without output.
     */
    public static void googleAgeSignalTrack(Context context, String code, String ageLower, String ageUpper, String installId, String msg) {
        JSONObject object = new JSONObject();
        try {
            object.put("reason", code);
            object.put("ageLower", ageLower);
            object.put("ageUpper", ageUpper);
            object.put("installId", installId);
            object.put("userStatus", msg);
            track(context, "g_l_getagerange", object);
        } catch (JSONException e) {
        }
    }

    /**
     * A null roleInfo sends empty strings for all five role keys, matching the shape used by
     * getGameProperties.
     */
    public static void createRole(Context context, RoleInfo roleInfo) {
        try {
            JSONObject object = new JSONObject();
            if (roleInfo != null) {
                object.put("role_id", roleInfo.getRoleId());
                object.put("role_name", roleInfo.getRoleName());
                object.put("role_level", roleInfo.getRoleLevel());
                object.put("server_id", roleInfo.getServerId());
                object.put("server_name", roleInfo.getServerName());
            } else {
                object.put("role_id", "");
                object.put("role_name", "");
                object.put("role_level", "");
                object.put("server_id", "");
                object.put("server_name", "");
            }
            track(context, "create_role_success", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * type is stored as a number. This name has no g_l_ or g_p_ prefix, so log does not print it.
     * JSON errors are swallowed.
     */
    public static void sendSmsCodeAction(Context context, int type, String email) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("email", email);
            track(context, "g_call_click_authcode", object);
        } catch (JSONException e) {
        }
    }

    /**
     * The error text is written under both reason and err, and success is sent as 1 or 0.
     */
    public static void sendSmsCodeResult(Context context, int type, String email, boolean success, String err) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("email", email);
            object.put("is_success", success ? 1 : 0);
            object.put("reason", err);
            object.put("err", err);
            track(context, "g_call_click_authcode_result", object);
        } catch (JSONException e) {
        }
    }

    /**
     * The empty-error replacement comes after the debug log, so the log shows the original err
     * while the event carries "success". Because track sits outside the try block, the event is
     * sent with whatever fields were added even if a put fails.
     */
    public static void smsCodeEnter(Context context, int type, String email, String code, boolean success, String err) {
        // the verification code itself is masked in the log
        Logger.d("track sms enter type:" + type + ";email:" + email + ";code:" + (TextUtils.isEmpty(code) ? "" : "***") + ";isSuccess:" + success + ";errMsg:" + err);
        JSONObject object = new JSONObject();
        try {
            if (TextUtils.isEmpty(err)) {
                err = "success";
            }
            object.put("type", type);
            object.put("email", email);
            // Only the presence of a code is sent: "***" when one was entered, "" otherwise.
            object.put("code", TextUtils.isEmpty(code) ? "" : "***");
            object.put("is_success", success ? 1 : 0);
            object.put("err", err);
            object.put("reason", err);
        } catch (JSONException e) {
        }
        track(context, "sms_enter_verify_code", object);
    }
}
