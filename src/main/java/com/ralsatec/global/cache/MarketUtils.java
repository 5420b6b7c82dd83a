/*
 * Forwards marketing events and purchase reports to optional classes looked up by name at runtime,
 * so the app runs whether or not those classes are bundled. Each call finds the class, then the
 * method by its exact parameter types, and invokes it. A missing class or method, or any failure
 * inside the call, is caught and only logged at debug level. One lazily created instance serves
 * all callers.
 */
package com.ralsatec.global.cache;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Market Utils
 */
public class MarketUtils {

    private static final String LOG_TAG = "hgsdk.MarketUtils";

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private volatile static MarketUtils instance;

    private MarketUtils() {
    }

    public static MarketUtils getInstance() {
        if (instance == null) {
            synchronized (MarketUtils.class) {
                if (instance == null) {
                    instance = new MarketUtils();
                }
            }
        }
        return instance;
    }

    public Class<?> getGlobalUtilsClass() {
        try {
            // Returns null instead of throwing when the class is absent; callers check for null
            // before reflecting.
            Class<?> clazz = Class.forName("com.ultra.market.utils.GlobalUtils");
            return clazz;
        } catch (Throwable e) {
            Log.d(LOG_TAG, "getGlobalUtils...ex");
            return null;
        }
    }

    public Class<?> getMarketSdkClass() {
        try {
            Class<?> clazz = Class.forName("com.ultra.market.MarketSDK");
            return clazz;
        } catch (Throwable e) {
            Log.d(LOG_TAG, "getMarketSDK...ex");
            return null;
        }
    }

    public void setBlackEventInfo(String info) {
        try {
            Class<?> clazz = getMarketSdkClass();
            if (clazz != null) {
                // getDeclaredMethod finds only methods declared on that class itself, and only
                // with exactly a String parameter.
                Method m = clazz.getDeclaredMethod("setMarketBlackEventInfo",
                        String.class);
                // The Class object is passed as the receiver, which Method.invoke ignores when the
                // target method is static.
                m.invoke(clazz,info);
            }
        } catch (Throwable e) {
            Log.d(LOG_TAG, "setMarketBlackEventList...ex 01");
        }
    }

    public void sendAppsflyerEvent(String event, Bundle bd) {
        try {
            Class<?> clazz = getMarketSdkClass();
            if (clazz != null) {
                Method m = clazz.getDeclaredMethod("sendAppsflyerEvent",
                        String.class, Bundle.class);
                m.invoke(clazz,event, bd);
            }
        } catch (Throwable e) {
            Log.d(LOG_TAG, "setAppsflyerEvent...ex 01");
        }
    }

    public void reportPurchaseSuccess(String orderId, double price, String currency){
        try {
            Log.d(LOG_TAG, "purchaseSuccess");
            long time = System.currentTimeMillis();
            // The current millisecond time is appended so each report gets its own id; two reports
            // of the same order id produce different ids.
            String payId = orderId + "_" + time;

            if (getGlobalUtilsClass() != null){
                Method m = getGlobalUtilsClass()
                        .getDeclaredMethod("purchaseSuccess",
                                String.class, double.class, String.class);
                m.invoke(getGlobalUtilsClass(), payId, price, currency);
            }
        }catch (NoSuchMethodException e) {
            // The three log suffixes tell apart a missing method, an access failure and any other
            // error, including one thrown by the target method.
            Log.d(LOG_TAG, "purchaseSuccess...ex 01");
        }catch (IllegalAccessException e) {
            Log.d(LOG_TAG, "purchaseSuccess...ex 02");
        }catch (Throwable throwable){
            Log.d(LOG_TAG, "purchaseSuccess...ex 03");
        }
    }
}
