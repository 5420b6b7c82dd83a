/*
 * Layers an in-memory field and a SharedPreferences entry over a subclass fetch. getIdAsync and
 * getIdAsyncWithTransform check memory, then preferences, then call fetchAsync, and store a
 * non-empty result in both tiers. getIdBlocking follows the same order using fetchId. getIdsAsync
 * reports the memory value and the stored value side by side. Every listener delivery goes through
 * CommonUtils.runOnMainThread.
 */
package com.ralsatec.global.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.listener.IBridgeListener;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.utils.CommonUtils;

public abstract class IdProvider {

    /**
     * An empty or null value counts as a cache miss everywhere, so lookups fall through to the
     * next source.
     */
    private String cachedId = "";

    public final synchronized String getCachedId() {
        return cachedId;
    }

    private synchronized void setCachedId(String str) {
        cachedId = str;
    }

    /**
     * Implementations must call the listener once, with the ID or an empty string. The caching
     * methods depend on that callback to store the value and answer their own caller.
     */
    public abstract void fetchAsync(Context context, IResultListener listener);

    /**
     * The default returns empty, so getIdBlocking on a subclass without an override stores nothing
     * and returns an empty string.
     */
    protected String fetchId(Context context) {
        return "";
    }

    /**
     * Applied only at delivery, so memory and preferences always hold the untransformed ID.
     */
    public interface IdTransformer {
        String transform(String id);
    }

    public final synchronized void getIdAsync(Context context, IResultListener listener, String prefsName,
                                              String key) {
        getIdAsyncWithTransform(context, listener, prefsName, key, null);
    }

    public final synchronized void getIdAsyncWithTransform(Context context, IResultListener listener,
                                                           String prefsName, String key, IdTransformer transform) {

        try {
            String memoryStr = getCachedId();
            if (!TextUtils.isEmpty(memoryStr)) {
                Log.d("hgsdk", key + " use cache.: " + memoryStr);
                notifyListener(context, memoryStr, listener, transform);
                return;
            }
            SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String spStr = sp.getString(key, "");
            if (!TextUtils.isEmpty(spStr)) {
                setCachedId(spStr);
                Log.d("hgsdk", key + " use sp cache.:" + spStr);
                notifyListener(context, spStr, listener, transform);
                return;
            }
            Log.d("hgsdk", key + " get by api.");
            // Memory is set even for an empty result, so the next call again falls through to
            // preferences and the API. Only non-empty results reach preferences. The listener is
            // notified in finally, so it still hears back if saving throws.
            fetchAsync(context, result -> {
                try {
                    Log.d("hgsdk", key + " get by api, result = " + result);
                    setCachedId(result);
                    if (!TextUtils.isEmpty(result)) {
                        sp.edit().putString(key, result).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    notifyListener(context, result, listener, transform);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                // This fallback bypasses the transformer and delivers a raw empty string.
                CommonUtils.runOnMainThread(context, () -> listener.onRet(""));
            }
        }
    }

    public final synchronized String getIdBlocking(Context context, String prefsName, String key) {
        try {
            String memoryStr = getCachedId();
            if (!TextUtils.isEmpty(memoryStr)) {
                Log.d("hgsdk", key + " use cache.: " + memoryStr);
                return memoryStr;
            }
            SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String spStr = sp.getString(key, "");
            if (!TextUtils.isEmpty(spStr)) {
                setCachedId(spStr);
                Log.d("hgsdk", key + " use sp cache.: " + spStr);
                return spStr;
            }
            Log.d("hgsdk", key + " get by api.");
            // Runs on the caller's thread while holding this provider's lock, so a slow fetchId
            // holds up other lookups on the same instance.
            String result = fetchId(context);
            Log.d("hgsdk", key + " get by api, result = " + result);
            setCachedId(result);
            if (!TextUtils.isEmpty(result)) {
                sp.edit().putString(key, result).apply();
            }
            return result;
        } catch (Exception e) {
            // Any exception here, from preferences or from fetchId, yields an empty string instead
            // of propagating.
            return "";
        }
    }

    private void notifyListener(Context context, String resultStr,
                                IResultListener listener, IdProvider.IdTransformer transform) {
        if (listener != null) {
            String finalResult = resultStr;
            if (transform != null) {
                finalResult = transform.transform(resultStr);
            }
            final String finalResult2 = finalResult;
            CommonUtils.runOnMainThread(context, () -> listener.onRet(finalResult2));
        }
    }

    /**
     * Preferences are read first but never short-circuit the lookup. With an empty memory field
     * the API is always queried, and the result is written only if nothing was stored before.
     */
    public final synchronized void getIdsAsync(Context context, IBridgeListener<Void, String[]> listener,
                                               String prefsName, String key) {
        try {
            String memoryStr = getCachedId();
            SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String spStr = sp.getString(key, "");

            if (!TextUtils.isEmpty(memoryStr)) {
                Log.d("hgsdk", key + " use cache.: " + memoryStr);
                notifyBridge(context, memoryStr, spStr, listener);
                return;
            }

            Log.d("hgsdk", key + " get by api.");
            // For example, with memory empty and "a" stored, a fetch returning "b" reports {"b",
            // "a"} and leaves "a" in preferences.
            fetchAsync(context, result -> {
                String spStrRef = spStr;
                try {
                    Log.d("hgsdk", key + " get by api, result = " + result);
                    setCachedId(result);
                    if (!TextUtils.isEmpty(result)) {
                        if (TextUtils.isEmpty(spStrRef)) {
                            sp.edit().putString(key, result).apply();
                            spStrRef = result;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    notifyBridge(context, result, spStrRef, listener);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            notifyBridge(context, "", "", listener);
        }
    }

    private void notifyBridge(Context context, String memoryStr, String spStr, IBridgeListener<Void, String[]> listener) {
        if (listener != null) {
            CommonUtils.runOnMainThread(context, () -> {
                String finalMemoryStr = memoryStr;
                String finalSpStr = spStr;
                listener.onBridge(new String[]{finalMemoryStr, finalSpStr});
            });
        }
    }

}
