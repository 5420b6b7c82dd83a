/*
 * Keeps payment results that still need reporting and resends them to the order-notify endpoint.
 * buildFeedbackJson turns an order and pay result into JSON. Entries kept in config under keys
 * from encodeConfigKey are read back by loadFeedbackConfig, decrypted, and posted by sendFeedback.
 * startFeedbackTask runs this sweep on a shared scheduler at once and then every 30 minutes, and a
 * successful post deletes the stored entry for that order number so it is not sent again.
 */
package com.ralsatec.global.feedback;

import android.content.Context;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.cache.Md5Utils;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackManager {
    private static final String TAG = "com.ralsatec.global.m.a";

    private Context context;

    public static String CONFIG_PREFIX = "f.b.";

    public static String FEEDBACK_KEY = CONFIG_PREFIX + "fu";

    /**
     * Created lazily by getInstance with double-checked locking; volatile lets other threads see
     * the object only once it is fully built.
     */
    private static volatile FeedbackManager instance;

    private FeedbackManager(Context context) {
        this.context = context;
    }

    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set by the first startFeedbackTask call so later calls do not schedule a second repeating
     * sweep; the scheduler is static, so all sweeps share one worker thread.
     */
    private static boolean scheduled = false;

    private void tryFeedbackAll() {
        Logger.d(TAG, "tryFeedback");
        HashMap<String, String> map = loadFeedbackConfig();
        if (map == null || map.size() < 1) {
            return;
        }
        Set<String> dataKeys = map.keySet();
        for (String key : dataKeys) {
            Logger.d("tryFeedback key:" + key);
            // Errors from one entry are caught here, so the rest of the map is still sent in the
            // same sweep.
            try {
                sendFeedback(map.get(key));
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    public static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    // Only the context from the first call is kept; contexts passed on later calls
                    // are ignored.
                    instance = new FeedbackManager(context);
                }
            }
        }
        return instance;
    }

    private HashMap<String, String> loadFeedbackConfig() {
        Map<String, ?> data = ConfigUtil.getConfig(context, CONFIG_PREFIX);
        if (data == null || data.size() <= 0) {
            return null;
        }
        HashMap<String, String> dstMap = new HashMap<>();
        Set<String> dataKeys = data.keySet();
        for (String key : dataKeys) {
            Object obj = data.get(key);
            String val = obj == null ? null : obj.toString();
            // Each stored value is decrypted with FEEDBACK_KEY; values that are null, or that
            // decrypt to null, are dropped.
            String dataValUpack = val == null ? null : CryptoUtils.decryptWithSign(val, FEEDBACK_KEY);
            if (dataValUpack != null) {
                dstMap.put(key, dataValUpack);
            }
        }
        // An empty result is returned as null, the same as the empty-config case, so callers only
        // check for null.
        if (dstMap.size() > 0) {
            return dstMap;
        }
        return null;
    }


    public void startFeedbackTask() {
        Logger.d(TAG, "checkFeedback");
        if (scheduled) {
            Logger.d(TAG, "Task Already start");
            //任务已开始
            return;
        }
        scheduled = true;
        // Initial delay 0 runs the first sweep at once; the period of 1800 seconds is 30 minutes,
        // measured from the start of each run.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tryFeedbackAll();
            }
        }, 0, 1800, TimeUnit.SECONDS);
    }

    public static String encodeConfigKey(String hgOrderNum) {
        // The key is the prefix plus the Md5Utils digest of the order number, so an order's stored
        // entry and its removal after success use the same key.
        return CONFIG_PREFIX + Md5Utils.toMd5(hgOrderNum);
    }

    private void sendFeedback(String dataJson) throws JSONException, ClassNotFoundException {
        Logger.d(TAG, "feedback4Serial json:" + dataJson);

        JSONObject orderJson = new JSONObject(dataJson);
        // optString with a null fallback gives null only when the key is absent, and the check
        // below skips such entries. buildFeedbackJson leaves a key out when the order's value is
        // null, because JSONObject.put with null removes the key.
        String roleId = orderJson.optString("roleId", null);
        String serverId = orderJson.optString("serverId", null);
        //没有角色和serverId，不认为有效
        if (roleId == null || serverId == null) {
            return;
        }
        // A missing data object throws JSONException, which tryFeedbackAll catches and logs.
        JSONObject data = orderJson.getJSONObject("data");
        HashMap<String, Object> param = new HashMap<>();
        final HashMap<String, Object> paramTmp = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns each value into text, so amount and other numbers are posted as
            // strings.
            param.put(key, data.getString(key));
            paramTmp.put(key, data.getString(key));
        }
        TrackDataBuilder.track(
                context,
                UrlConfig.ApiEndpoint.NOTIFY_ORDER.getFullUrl(),
                paramTmp,
                new ResultCallback<Result>() {
                    @Override
                    public Result getResponseResultObject() {
                        return new Result();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Logger.d("", "tryFeedback NotifyOrder onFailure code=" + code + ", err=" + msg);
                    }

                    @Override
                    public void onSuccess(Result result, boolean from) {
                        Logger.d("", "tryFeedback NotifyOrder onSuccess code=" + result.getCode() + ", msg=" + result.getMsg());
                        // Only success removes the entry; after a failure it stays stored and the
                        // next sweep retries it.
                        ConfigUtil.removeConfigFromSharedPreferences(context, encodeConfigKey((String) param.get("hgOrderNum")));
                    }
                }
        );

    }

    /**
     * Builds the JSON that sendFeedback reads back, with serverId and roleId at the root and the
     * pay fields under data. Returns null if a put fails.
     */
    public static String buildFeedbackJson(OrderInfo orderInfo, PayResult result) {
        JSONObject root = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("status", result.getStatus());
            data.put("signature", result.getSignature());
            data.put("data", result.getData());
            data.put("amount", result.getAmount());
            data.put("currency", result.getCurrency());
            data.put("hgOrderNum", result.getHgOrderNum());
            data.put("orderId", result.getOrderId());
            root.put("serverId", orderInfo.getServerId());
            root.put("roleId", orderInfo.getRoleId());
            root.put("data", data);
            return root.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return null;
    }
}
