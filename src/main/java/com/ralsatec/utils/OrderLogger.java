/*
 * Writes one debug log line per order under the tag frameLib.order, with its cp and sdk order ids,
 * goods id and amount.
 */
package com.ralsatec.utils;

import android.util.Log;

import com.ralsatec.bean.OrderInfo;

public class OrderLogger {
    private static final String TAG = "frameLib.order";

    public static void logOrder(OrderInfo order) {
        Log.d(TAG, "order cp=" + order.getCpOrderId() + " sdk=" + order.getSdkOrderId() + " goods=" + order.getGoodsId()
                + " amount=" + order.getAmount());
    }
}
