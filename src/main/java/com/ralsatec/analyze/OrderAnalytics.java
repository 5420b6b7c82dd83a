/*
 * Each method writes one debug log line for a step of an order, keyed by the game's order id, so
 * one pay flow can be followed in the log by its cpOrderId.
 */
package com.ralsatec.analyze;

import android.app.Activity;
import android.util.Log;

import com.ralsatec.bean.OrderInfo;

/**
 * Records the steps of an order in the log.
 */
public class OrderAnalytics {
    private static final String TAG = "frameLib.analyze";

    public static void trackChannelPay(Activity activity, OrderInfo order) {
        // The amount prints as whole cents, so 600 stands for 6.00.
        Log.d(TAG, "channel pay " + order.getCpOrderId() + " " + order.getGoodsId() + " " + order.getAmount());
    }

    public static void trackPayStart(Activity activity, OrderInfo order) {
        Log.d(TAG, "pay start " + order.getCpOrderId());
    }

    public static void trackPayResult(Activity activity, OrderInfo order, String status, String msg) {
        Log.d(TAG, "pay result " + order.getCpOrderId() + " " + status + " " + msg);
    }
}
