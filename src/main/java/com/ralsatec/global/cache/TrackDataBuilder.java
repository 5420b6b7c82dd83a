/*
 * Builds and sends tracking requests through the shared HttpManager, adding app, device, session
 * and channel fields to the data. The track overloads funnel into trackRequest, which lazily
 * initializes HttpManager through initTracker, fills an ApiConfig and sends the request with the
 * caller's callback wrapped by ResponseWrapper and then by wrapCallback. wrapCallback maps
 * response codes to onSuccess or onFailure and reports failures to DataAnalyzeUtils.
 * buildSignedQuery merges the caller's parameters with game ids and fillParams output, encodes
 * them into one data value and returns a sorted, signed query string.
 */
package com.ralsatec.global.cache;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.deviceid.DeviceIds;
import com.ralsatec.global.net.ApiConfig;
import com.ralsatec.global.net.HttpManager;
import com.ralsatec.global.net.ModelCallback;
import com.ralsatec.global.net.RequestOptions;
import com.ralsatec.global.net.ResponseWrapper;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.reflect.AppsflyerUtil;
import com.ralsatec.global.stub.Placeholder;
import com.ralsatec.global.support.SessionStore;
import com.ralsatec.global.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackDataBuilder {
    /**
     * Set only by initTracker; ensureInitialized also asks HttpManager itself, so a manager
     * initialized elsewhere is not initialized again.
     */
    private static boolean initialized = false;

    /**
     * 获取当前时间戳
     *
     * @return 当前时间戳
     */
    public static String currentSeconds() {
        // Whole seconds since the epoch as decimal text, e.g. 1234567 ms gives "1234".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static void initTracker(Context context) {
        com.ralsatec.global.net.HttpCacheConfig.HttpCacheConfigBuilder httpCacheConfigBuilder =
                new com.ralsatec.global.net.HttpCacheConfig.HttpCacheConfigBuilder(context);
        // Builds the HTTP cache config from the context, passes it to the shared manager's init,
        // then marks this class initialized.
        HttpManager.getInstance().init(httpCacheConfigBuilder.build());
        initialized = true;
    }

    private static void ensureInitialized(Context context) {
        // With a null context nothing happens; when HttpManager already reports initialized, the
        // flag here stays false and the check repeats on later calls.
        if (!initialized) {
            if (context != null) {
                if (!HttpManager.getInstance().isInitialized()) {
                    initTracker(context);
                }
            }
        }
    }

    /**
     * 填充参数
     *
     * @param context 上下文
     * @param data    信息
     */
    private static void fillParams(Context context, Map<String, Object> data) {
        // These puts run after the caller's entries were copied into data, so they replace any
        // caller values under the same keys.
        data.put("pk", DeviceUtils.getPackageName(context));
        data.put("vc", String.valueOf(DeviceUtils.getVersionCode(context)));
        data.put("vn", DeviceUtils.getVersionName(context));
        // svc and svn are fixed values sent with every request.
        data.put("svc", String.valueOf(50028));
        data.put("svn", "5.0.0.28");
        data.put("plat", "0");
        data.put("dn", DeviceUtils.getDeviceIdNow(context));
        data.put("imei", DeviceUtils.getImei(context));
        // The imsi key is filled from getMacAddress.
        data.put("imsi", DeviceUtils.getMacAddress(context));
        data.put("lang", DeviceUtils.getLocaleName(context));
        // The OS release string is sent twice, under ov and under osVersion.
        String osVersion = Build.VERSION.RELEASE;
        data.put("ov", osVersion);
        int screenHeight = DeviceUtils.getScreenHeight(context);
        int screenWidth = DeviceUtils.getScreenWidth(context);
        data.put("osh", String.valueOf(screenHeight));
        data.put("osw", String.valueOf(screenWidth));
        int connType = NetworkUtils.getConnectionType(context);
        data.put("nt", String.valueOf(connType));
        data.put("oriDev", "0");
        data.put("tdn", SessionStore.getDeviceId(context));
        data.put("tsid", SessionStore.getSessionId(context));
        data.put("tusid", SessionStore.getUSessionId(context));
        data.put("tcsid", SessionStore.getCSessionId(context));
        data.put("deviceMode", Build.MODEL);
        data.put("osVersion", osVersion);
        // Logs the four session values under the trackData tag on every call.
        Log.d("trackData", "hgsssdk...tdn:" + data.get("tdn") + ", tsid:" + data.get("tsid") + ", tusid:" + data.get("tusid") + ", tcsid:" + data.get("tcsid"));
        // upv is "1" or "0" by Global's check; only the "1" branch can add cid, and imgId only
        // when it is neither empty nor "0".
        if (Global.getInstance().isPureUSDKVersion()) {
            data.put("upv", "1");
            String cid = Global.getInstance().getChannelId();
            if (!TextUtils.isEmpty(cid)) {
                data.put("cid", cid);
            }
            String channelImgId = Global.getInstance().getChannelImageId();
            if (!TextUtils.isEmpty(channelImgId) && !"0".equals(channelImgId)) {
                data.put("imgId", channelImgId);
            }
        } else {
            data.put("upv", "0");
        }

        String afid = AppsflyerUtil.getAppsFlyerUID(context);
        String af_version = AppsflyerUtil.getVersion();
        data.put("gaid", DeviceIds.getCachedGaid());
        // Null AppsFlyer values become empty strings so these keys are always present.
        data.put("afid", (afid == null) ? "" : afid);
        data.put("af_version", (af_version == null) ? "" : af_version);
        data.put("gfsid", DeviceIds.getGservicesId(context));
    }

    public static void setTrackingEnabled(Context context, boolean enabled) {
        // Hands the flag and context straight to HttpManager.setup.
        HttpManager.getInstance().setup(context, enabled);
    }

    /**
     * 简单的发送请求
     */
    public static void track(Context context, String url, Map<String, Object> params, ResultCallback callback) {
        // Passes null options, which makes trackRequest disable caching, and leaves debug off.
        track(context, url, params, callback, null);
    }

    /**
     * 简单的发送请求
     */
    public static void track(Context context, String url, Map<String, Object> params, ResultCallback callback,
                             RequestOptions requestOptions) {
        track(context, url, params, callback, requestOptions, false);
    }

    /**
     * 简单的发送请求
     */
    public static void track(Context context, String url, Map<String, Object> params,
                             ResultCallback callback, RequestOptions requestOptions, boolean debugEnabled) {
        // The caller's map is copied into a new HashMap so later changes on either side do not
        // reach the request; a null params map throws here.
        trackRequest(context, url, new HashMap<>(params), callback, requestOptions, true, debugEnabled);
    }

    private static <T extends Result> Placeholder trackRequest(Context context, String url,
                                                              HashMap<String, Object> params, ResultCallback<T> callback, RequestOptions requestOptions, boolean retryEnabled, boolean debugEnabled) {
        // Starts with retryCount 1; the Placeholder return value is always null.
        trackRequest(1, context, url, params, callback, requestOptions, retryEnabled, debugEnabled);
        return null;
    }

    private static <T extends Result> Placeholder trackRequest(int retryCount, final Context context, String url,
                                                              HashMap<String, Object> params, ResultCallback<T> callback, RequestOptions requestOptions, boolean retryEnabled, boolean debugEnabled) {
        // Makes sure HttpManager is initialized before doRequest uses it.
        ensureInitialized(context);
        ApiConfig apiConfig = new ApiConfig();
        apiConfig.retryEnabled = retryEnabled;
        apiConfig.retryCount = retryCount;
        apiConfig.debug = debugEnabled;
        // Without options caching is off; with options caching is on and logging, retry and tag
        // come from isEnabled, isVisible and getName, the retry value replacing the one set above.
        if (null == requestOptions) {
            apiConfig.setCacheEnabled(false);
        } else {
            apiConfig.setCacheEnabled(true);
            apiConfig.setLogging(requestOptions.isEnabled());
            apiConfig.setRetryEnabled(requestOptions.isVisible());
            apiConfig.setTag(requestOptions.getName());
        }
        // The caller's callback is wrapped by ResponseWrapper first and then by wrapCallback, so
        // HttpManager calls the outer layer.
        callback = ResponseWrapper.wrap(callback);
        HttpManager.getInstance().doRequest(context, url, params,
                wrapCallback(context, callback, url));
        return null;
    }

    public static String buildSignedQuery(Context context, HashMap<String, Object> params) {
        HashMap<String, Object> parameters = new HashMap<String, Object>(params);
        Map<String, Object> map = new HashMap<String, Object>();
        // key 不能为空
        Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
        // Entries are copied into a fresh map and a null key is rejected with
        // NullPointerException; the caller's map stays unchanged because parameters is itself a
        // copy.
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            map.put(key, entry.getValue());
        }

        // 构建数据模型起始
        Global global = Global.getInstance();
        // gid and projectId, then the fillParams fields, are put after the caller's entries, so
        // they replace caller values under the same keys.
        map.put("gid", global.getGameId());
        map.put("projectId", global.getProjectId());
        fillParams(context, map);

        // 构建数据模型结束
        parameters.clear();

        String data = "";
        try {
            // An encoding failure is printed and leaves data as the empty string, which is still
            // signed and sent.
            data = ParamEncoder.encode(map);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String timestamp = TrackDataBuilder.currentSeconds();
        parameters.put("pcode", global.getProductCode());
        parameters.put("data", data);
        parameters.put("timestamp", timestamp);
        String sign = global.getProductKey();
        // The product key and the pcode, data and timestamp pairs, in that order, go into
        // signPairs; the product key itself is not put into the query.
        sign = SignUtils.signPairs(sign, "pcode", global.getProductCode(), "data", data, "timestamp",
                timestamp);
        parameters.put("sign", sign);

        // 处理并排序
        List<String> keys = new ArrayList<>(parameters.keySet());
        // After the clear, only pcode, data, timestamp and sign remain, so the sorted query is
        // always "data=…&pcode=…&sign=…&timestamp=…".
        Collections.sort(keys);
        StringBuilder prestr = new StringBuilder();
        String value = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // The four values are the product code, the encoded data, the timestamp and the
            // signature.
            value = parameters.get(key).toString();
            if (key != null && key.length() > 0) {
                prestr.append(key).append("=").append(value);
                prestr.append('&');
            }
        }
        String result = prestr.toString();
        // Drops the trailing '&' left by the loop; with four keys present the string is never
        // empty here.
        return result.substring(0, result.length() - 1);
    }

    private static <T extends Result> ModelCallback<Result> wrapCallback(final Context context, final ResultCallback<T> callback, String url) {
        // A null callback gives a null ModelCallback, so HttpManager receives no callback.
        if (callback == null) {
            return null;
        }
        final T responseResult = callback.getResponseResultObject();
        // Fails fast when the caller's callback supplies no result object, since onSuccess hands
        // that same object back.
        Preconditions.checkNotNull(responseResult, "ResponseResultObject");

        return new ModelCallback<Result>() {
            @Override
            public final Result getResponseResultObject() {
                return responseResult;
            }

            @Override
            public void onSuccess(Result result, boolean cached) {
                int code = result.getCode();
                try {
                    // On success the callback receives the responseResult object it supplied
                    // itself, not the result argument.
                    // Code 1 (a tourist login refused for too many tourists on the device) is
                    // an answer the callers read in onSuccess.
                    if ((code == 0 || code == 1) && result.getBizCode() != -101) {
                        callback.onSuccess(responseResult, cached);
                    } else {
                        // bizCode -101 is reported as failure code -101 even when code is 0 or 1.
                        if (result.getBizCode() == -101) {
                            onFailure(-101, result.getMsg());
                        } else {
                            onFailure(code, result.getMsg());
                        }
                    }
                } catch (Exception e) {
                    // An exception from result accessors or from the caller's onSuccess lands here
                    // and becomes failure code -1000, so the caller can see onFailure after its
                    // onSuccess threw.
                    ErrorUtils.printExceptionInfo(e);
                    onFailure(-1000, result.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Every failure, including those produced inside onSuccess, is reported to
                // DataAnalyzeUtils with the url before the caller's onFailure runs.
                DataAnalyzeUtils.netError(context, url, code, msg);
                callback.onFailure(code, msg);
            }
        };
    }
}
