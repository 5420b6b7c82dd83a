/*
 * Connects the SDK to an optional Firebase messaging module through reflection and keeps its push
 * token. hasFirebase probes the module once and caches both the answer and the module's
 * Firebase.Holder. getHolder then attaches, once, a listener that records token and notification
 * events with DataAnalyzeUtils and stores the token in SharedPreferences. getToken prefers the
 * holder's live token and falls back to that stored copy, while prepare initialises the module if
 * needed and refreshes the token, recording the outcome in initState.
 */
package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.protocol.Firebase;
import com.ralsatec.global.support.ReflectUtils;
import com.ralsatec.global.utils.ConfigUtil;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseUtil {
    private static final String TAG = "hgsdk.FirebaseUtil";

    public static final String Name = "firebase";
    /**
     * Resolves to "com.ralsatec.global.firebase.", so the target class becomes
     * com.ralsatec.global.firebase.FirebaseUtil.
     */
    private static final String pkg = "com.ralsatec.global."+Name+".";

    private static final Object LOCK = new Object();

    public static Firebase.Holder getHolder() {
        if (!hasFirebase()) return null;
        // Covers the window in which hasFirebase has already set its flag to true but has not yet
        // stored holder.
        if (holder == null) return null;
        // The listener is installed only the first time; setListener passes another listener to
        // the holder without changing this field, so getHolder does not reinstall this one
        // afterwards.
        if (listener == null) {
            listener = new Firebase.Listener() {
                @Override
                public void onToken(String token, String errorMessage) {
                    try {
                        Context context = tryGetGlobalContext();
                        // Without an application context nothing is tracked and neither the
                        // in-memory nor the stored token is updated.
                        if (context != null) {
                            JSONObject params = new JSONObject();
                            // An empty token is tracked as type "0" with the error text, or
                            // "failed" if there is none, and the stored copy is overwritten with
                            // that empty token; a non-empty token is tracked as type "1" and
                            // becomes the cached value.
                            if (UiTextUtils.isEmpty(token)) {
                                params.put("type", "0");
                                params.put("reason", UiTextUtils.isEmpty(errorMessage) ? "failed" : errorMessage);

                                cacheToken = "";
                                saveCache(token);
                            } else {
                                params.put("type", "1");
                                cacheToken = token;
                                saveCache(token);
                            }
                            DataAnalyzeUtils.track(context, "register_push", params);
                        }
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }
                @Override
                public void onMessageReceived(String from, Map<String,String> data, Object message) {
                    try {
                        // Each delivered message is tracked as "notification_click" with its
                        // sender and data map; the message object itself is not recorded.
                        Context context = (Global.getInstance() != null)? Global.getInstance().getApplicationContext() : null;
                        if (context != null) {
                            JSONObject params = new JSONObject();
                            params.put("from", from);
                            params.put("data", data);
                            DataAnalyzeUtils.track(context, "notification_click", params);
                        }
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }
            };
            holder.setListener(listener);
        }
        return holder;
    }

    public static String getToken() {         //获取客户端token
        // Double-checked load under LOCK: the first call reads SharedPreferences once and turns a
        // missing value into "", so later calls skip the read.
        if (cacheToken == null) {
            synchronized (LOCK) {
                if (cacheToken == null) {
                    String tmp = loadCache();
                    cacheToken = (tmp == null)? "" : tmp;
                }
            }
        }

        Firebase.Holder holder = getHolder();
        // A non-null live token wins; for example, a stored "abc" with a holder returning null
        // gives "abc".
        if (holder != null) {
            String tmp = holder.getToken();
            if (tmp != null) return tmp;
        }
        return cacheToken;
    }

    public static boolean hasFirebase() {
        // The answer is computed once per process and nothing here resets it, so it reflects the
        // module's state at the first call.
        if (_hasFirebase == null) {
            synchronized (LOCK) {
                if (_hasFirebase != null) return _hasFirebase;
                try {
                    Class<?> clazz = Class.forName(pkg+"FirebaseUtil");
                    // getMethod finds public methods only; isValid must return Boolean true and
                    // getHolder must return a Firebase.Holder, otherwise the flag ends as false.
                    Method method = clazz.getMethod("isValid");
                    method.setAccessible(true);
                    Object tmp = method.invoke(null);
                    if (tmp instanceof Boolean && (Boolean)tmp) {
                        _hasFirebase = true;
                        method = clazz.getMethod("getHolder");
                        method.setAccessible(true);
                        tmp = method.invoke(null);
                        if(tmp instanceof Firebase.Holder) {
                            holder = (Firebase.Holder)tmp;
                            return _hasFirebase;
                        }
                    }
                } catch (Throwable e) {

                }

                // Reached on any failure, including when isValid passed but getHolder returned no
                // holder, which replaces the earlier true.
                _hasFirebase = false;
            }
        }
        return _hasFirebase;
    }

    public static boolean init(Context context) {
        try {
            // Only a Boolean result counts; any other return value, a missing class or an
            // exception yields false.
            Object tmp = ReflectUtils.invokeStaticMethod(pkg+"FirebaseUtil", "init", new Object[]{context}, Context.class);
            if(tmp instanceof Boolean) return (Boolean)tmp;
        } catch (Throwable ignore) {

        }
        return false;
    }

    public static String lastError() {
        Firebase.Holder holder = getHolder();
        if (holder != null) return holder.lastError();
        return "not found";
    }

    private static String loadCache() {
        Context context = tryGetGlobalContext();
        if (context != null) {
            return ConfigUtil.readConfigFromSharedPreferences(context, Name);
        }
        return null;
    }

    /**
     * Synchronized on the class, a monitor separate from LOCK; when no holder exists yet, init is
     * tried and the holder looked up again before the token refresh.
     */
    public static synchronized void prepare(Context context) {
        Firebase.Holder holder = getHolder();
        if (holder == null && init(context)) {
            holder = getHolder();
        }
        if (holder != null) refreshToken();
    }

    public static boolean refreshToken() {
        Firebase.Holder holder = getHolder();
        if (holder != null) {
            // initState becomes 1 when the holder accepts the refresh, 0 when it refuses, and -1
            // when no holder exists.
            return (initState = holder.refreshToken()? 1 : 0) != 0;
        }
        initState = -1;
        return false;
    }

    private static boolean saveCache(String token) {
        Context context = tryGetGlobalContext();
        if (context != null) {
            return ConfigUtil.writeConfig2SharedPreferences(context, Name, token);
        }
        return false;
    }

    public static boolean setAutoInitEnabled(boolean enabled) {
        Firebase.Holder holder = getHolder();
        if (holder != null) return holder.setAutoInitEnabled(enabled);
        return false;
    }

    public static void setListener(Firebase.Listener listener) {
        Firebase.Holder holder = getHolder();
        if (holder != null) holder.setListener(listener);
    }

    private static Context tryGetGlobalContext() {
        Context context = null;
        Global tmp = Global.getInstance();
        if (tmp != null) context = tmp.getApplicationContext();
        return context;
    }

    /**
     * Null until first loaded by getToken, "" when no token is known.
     */
    private static String cacheToken = null;
    private static volatile Firebase.Holder holder = null;
    private static volatile Firebase.Listener listener = null;
    /**
     * Null means the module has not been probed yet.
     */
    private static volatile Boolean _hasFirebase = null;
    private static volatile int initState = 0;
}
