/*
 * Loads the SDK's HelpInfo configuration from three sources in turn: an MD5-checked Base64 cache
 * file, a Base64 default asset, and an HTTP init request. The first two, when they succeed, apply
 * the init flags, mark Config ready, and start a background refresh request. Every request goes
 * through initInternal, which queues callbacks and lets one request run at a time, guarded by
 * initRunning. The shared initCallback takes the response, and the dispatch methods drain the
 * queue. A successful response is encoded and written back to the cache file, and its MD5 is
 * stored in shared preferences for the next cache check.
 */
package com.ralsatec.global.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.cache.FileUtils;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.FileUtils2;
import com.ralsatec.global.config.ConfigHolder;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.HelpInfo;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.StreamUtils;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralsatec.global.config.InitStateTracker;

public class InitManager {

    private static final String TAG = "hgsdk." + InitManager.class.getName();

    /**
     * Holds the callbacks waiting on the request in flight. Entries are added and drained while
     * holding a lock on this list.
     */
    private static final List<InitCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Set by every initInternal call, even a rejected one. The dispatch methods use it because
     * initCallback carries no context of its own.
     */
    private static Context appContext;
    /**
     * True from the start of a request until its result is dispatched.
     */
    private static final AtomicBoolean initRunning = new AtomicBoolean(false);

    public interface InitCallback {
        void onSuccess(HelpInfo helpInfo, boolean isFromCache);

        void onFailure(int code, String message);
    }

    /**
     * Fetches the pre-token first when silent login is configured, then falls through the three
     * sources and stops at the first success.
     */
    public static void init(Context context) {
        if (ConfigHolder.getConfig() != null && ConfigHolder.getConfig().isSilentLogin()) {
            PreTokenManager.getPreToken(context);
        }
        // 首先使用缓存初始化,如果没有缓存或缓存方式解析失败,再使用默认初始化,如果这两个都失败那么使用http请求
        if (initFromLocalCache(context)) return;
        if (initFromDefaultConfig(context)) return;
        initFromHttp(context);
    }

    /**
     * Passes a null callback, so only the shared handling runs: flags, state and cache rewrite. It
     * does nothing when the base URL is empty, and it swallows any Throwable.
     */
    public static void initFromCache(Context context) {
        try {
            Log.i(TAG, "do init request only for cache result");
            final String baseUrl = UrlConfig.getBaseUrl();
            if (!TextUtils.isEmpty(baseUrl)) {
                initInternal(context, null);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Shared by every request. It supplies an empty HelpInfo for the response, then routes the
     * result to the dispatch methods.
     */
    private static final ResultCallback<HelpInfo> initCallback = new ResultCallback<HelpInfo>() {

        @Override
        public HelpInfo getResponseResultObject() {
            return new HelpInfo();
        }

        @Override
        public void onSuccess(HelpInfo helpInfo, boolean isFromCache) {
            dispatchInitResult(helpInfo, isFromCache);
        }

        @Override
        public void onFailure(int code, String e) {
            onInitFailed(code, e);
        }

    };

    /**
     * The failure callback has no body, so a failure gets only the shared tracking in
     * dispatchInitFailure.
     */
    public static void initFromHttp(final Context context) {
        Log.i(TAG, "use http request init start");
        initInternal(context, new InitCallback() {
            @Override
            public void onSuccess(HelpInfo helpInfo, boolean isFromCache) {
                onInitSuccess(context);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    /**
     * 使用默认配置初始化
     */
    private static boolean initFromDefaultConfig(Context context) {
        Log.i(TAG, "use default config start");
        try {
            try (InputStream inputStream = context.getAssets().open("global_init_default_config.txt")) {
                String encodeCache = StreamUtils.readUtf8(inputStream);
                Log.i(TAG, "encode cache:" + encodeCache);
                // An empty asset returns false, and init then falls through to HTTP.
                if (TextUtils.isEmpty(encodeCache)) { // 如果缓存是空的,直接返回false,走http init
                    Log.i(TAG, "default config is empty return false");
                    return false;
                }
                // Invalid Base64 throws here and is caught by the outer catch, which returns
                // false.
                String realContent = new String(Base64.decode(encodeCache, Base64.NO_WRAP));
                Log.i(TAG, "real content:" + realContent);
                try {
                    HelpInfo helpInfo = HelpInfo.parse(new JSONObject(realContent));
                    if (helpInfo == null) {
                        Log.i(TAG, "default config helpInfo is null, return false");
                        return false;
                    } else {
                        Log.i(TAG, helpInfo.toString());
                        EventTracker.trackNamed(context, "g_init_start", "req_succ");
                        CommonUtils.setInitFlags(helpInfo);
                        InitStateTracker.markReady(InitStateTracker.InitStep.Config);
                        // The defaults are applied first, then a network request is started whose
                        // result overwrites the flags and the cache.
                        onInitSuccess(context);
                        // 然后立即发起网络init更新数据
                        initFromCache(context);
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "default config parse failed, return false");
                    return false;
                }

            }
        } catch (Exception e) {
            Log.i(TAG, "default config cause exception, return false");
            return false;
        }
        Log.i(TAG, "use default config suc");
        return true;
    }

    /**
     * 使用本地初始化缓存
     */
    private static boolean initFromLocalCache(Context context) {
        Log.i(TAG, "use local init cache start");
        try {
            // This path must match the file that cacheInitResult writes, or the MD5 check below
            // never passes.
            File initCacheFile = new File(context.getFilesDir(), "global_init_result_cache.txt");
            String encodeCache = FileUtils.readFile(initCacheFile);
            Log.i(TAG, "encode cache:" + encodeCache);
            if (TextUtils.isEmpty(encodeCache)) { // 如果缓存是空的,直接返回false,走http init
                Log.i(TAG, "local cache is empty return false");
                return false;
            }
            // 如果md5被篡改或不一致,应该走http init
            String realContent = new String(Base64.decode(encodeCache, Base64.NO_WRAP));
            String local_md5 = ConfigUtil.readConfigFromSharedPreferences(context, ParamKeys.INIT_CACHE_MD5);
            // A missing stored MD5, or one that differs from the file's current hash, rejects the
            // cache.
            if (TextUtils.isEmpty(local_md5) || !local_md5.equals(FileUtils2.md5Hex(initCacheFile))) {
                Log.i(TAG, "local cache may be not right return false");
                return false;
            }
            Log.i(TAG, "real content:" + realContent);
            HelpInfo helpInfo = HelpInfo.parse(new JSONObject(realContent));
            if (helpInfo == null) {
                Log.i(TAG, "local cache helpInfo is null, return false");
                return false;
            } else {
                Log.i(TAG, helpInfo.toString());
                EventTracker.trackNamed(context, "g_init_start", "req_succ");
                CommonUtils.setInitFlags(helpInfo);
                InitStateTracker.markReady(InitStateTracker.InitStep.Config);
                onInitSuccess(context);
                initFromCache(context);
            }
        } catch (Exception e) {
            Log.i(TAG, "local cache json parse failed return false");
            return false;
        }
        Log.i(TAG, "use local init cache suc");
        return true;
    }

    static void onInitFailed(int code, String errorMessage) {
        dispatchInitFailure(code, errorMessage);
    }

    /**
     * 使用Activity自身会跳转的init方式初始化
     *
     * @param activity     Activity
     * @param postListener 接口
     */
    public static void initWithResult(final Activity activity, final OnResultListener postListener) {
        // Success restarts the login flow. Failure reports code -2 with the message to
        // postListener.
        initInternal(activity, new InitCallback() {
            @Override
            public void onSuccess(HelpInfo helpInfo, boolean isFromCache) {
                LoginHelper.restartLogin(activity);
            }

            @Override
            public void onFailure(int code, String message) {
                Global.getInstance().notifyResult(postListener, -2, message);
            }
        });
    }

    /**
     * 内部初始化时使用的方法
     */
    public static void initInternal(Context context, InitCallback callback) {
        // The callback is queued and the flag is set under the same lock that takePendingCallbacks
        // uses. A caller therefore either joins the request in flight and is notified, or finds
        // the flag false and starts a new request.
        appContext = context;
        boolean alreadyRunning;
        synchronized (callbacks) {
            if (callback != null) {
                callbacks.add(callback);
            }
            alreadyRunning = initRunning.getAndSet(true);
        }
        if (alreadyRunning) {
            Log.d(TAG, "running init...reject..this..");
            return;
        }
        // Sent outside the lock. A caller that found the flag already set returns before this
        // line, with its callback queued.
        AccountApi.getInstance().requestInit(context, initCallback);
    }

    /**
     * Tracks and caches before notifying callbacks. An exception in one callback ends the loop, so
     * later callbacks are skipped. The queue is taken and cleared, and the flag reset, before the loop.
     */
    private static void dispatchInitResult(HelpInfo helpInfo, boolean isFromCache) {
        // Flags and the cache file are updated before any callback runs. The age check after the
        // loop runs even if a callback threw.
        onHttpInitSuccess(appContext, helpInfo);
        cacheInitResult(appContext, helpInfo);
        try {
            for (InitCallback initCallback : takePendingCallbacks()) {
                initCallback.onSuccess(helpInfo, isFromCache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d("google age switch:" + Global.getInstance().isUseAgeVerify());
        if (Global.getInstance().isUseAgeVerify()) {
            Logger.d("request google age verify ..");
            GoogleUtil.startGoogleAgeSignal(appContext);
        }
    }

    /**
     * Marks both Init_Req_Succ and Config, whereas the cache and default sources mark only Config.
     */
    private static void onHttpInitSuccess(Context context, HelpInfo helpInfo) {
        Log.i(TAG, helpInfo.toString());
        EventTracker.trackNamed(context, "g_init_start", "req_succ");
        CommonUtils.setInitFlags(helpInfo);
        InitStateTracker.markReady(InitStateTracker.InitStep.Init_Req_Succ);
        InitStateTracker.markReady(InitStateTracker.InitStep.Config);
        Log.i(TAG, "use http request init suc");
    }

    /** Takes the queued callbacks and clears the queue, and frees the request slot, in one step. */
    private static List<InitCallback> takePendingCallbacks() {
        synchronized (callbacks) {
            List<InitCallback> pending = new ArrayList<>(callbacks);
            callbacks.clear();
            initRunning.compareAndSet(true, false);
            return pending;
        }
    }

    /**
     * The failure event carries the app signature MD5 and the response code. As on success, the
     * queue is taken and cleared, and the flag reset, before the loop.
     */
    private static void dispatchInitFailure(int code, String error) {
        // Nothing is cached here and no flags are set, so any cache file from an earlier success
        // stays in place.
        Log.i(TAG, "use http request init failed:" + error);
        EventTracker.trackNamed(appContext, "g_init_start", "req_err", "req_hash",
                CommonUtils.getSignMd5Str(appContext), "req_code", code, "req_err",
                error);

        try {
            for (InitCallback initCallback : takePendingCallbacks()) {
                initCallback.onFailure(code, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存InitResult
     */
    private static void cacheInitResult(Context context, HelpInfo helpInfo) {
        // The MD5 is taken from the file after it is written, so it matches what
        // initFromLocalCache will hash on the next start.
        String cachePath = context.getFilesDir() + File.separator + "global_init_result_cache.txt";
        String initCache = helpInfo.toJson().toString();
        FileUtils.writeFile2(cachePath, new String(Base64.encode(initCache.getBytes(), Base64.NO_WRAP)), false);
        ConfigUtil.writeConfig2SharedPreferences(context, ParamKeys.INIT_CACHE_MD5, FileUtils2.fileMd5(cachePath));
    }

    private static void onInitSuccess(Context context) {
    }

}
