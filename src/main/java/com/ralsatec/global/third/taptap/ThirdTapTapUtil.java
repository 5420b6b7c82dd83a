/*
 * Settles TapTap purchases left unfinished, without a pay listener. initTapTapSdk stores the
 * client id and token in static fields; queryPurchasesAsync needs both and returns early without
 * them. Each unfinished purchase in the purchased state goes through handleNotifyOrder, which
 * records the ticket and forwards the purchase's fields to TapTapUtil for receipt verification.
 * Only a "success" reply leads to the finishing call in ThirdTapTap. Outcomes are only recorded
 * through DataAnalyzeUtils and logged; the caller is not told.
 */
package com.ralsatec.global.third.taptap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.taptap.payment.api.FinishPurchaseResponseListener;
import com.taptap.payment.api.PurchasesResponseListener;
import com.taptap.payment.api.TapPayment;
import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResponseCode;
import com.taptap.payment.api.bean.TapPaymentResult;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.reflect.TapTapUtil;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.List;

public class ThirdTapTapUtil {
    private static final String TAG = "hgsdk.plugin."+ThirdTapTapUtil.class.getSimpleName();
    /**
     * Static and public: they are written by initTapTapSdk and read by queryPurchasesAsync, and
     * they are separate from ThirdTapTap's instance fields.
     */
    public static String clientId;
    public static String clientToken;

    /**
     * 验证票据
     */
    public static void handleNotifyOrder(Context context, Purchase purchase, final IResultListener listener) {
        // Each purchase field goes to the verifier under these keys; the order number is taken
        // from the purchase's extra value.
        HashMap<String, Object> param = new HashMap<>();
        param.put("purchaseState", purchase.getPurchaseState());
        param.put("orderId", purchase.getOrderId());
        param.put("channelProductId", purchase.getProductId());
        param.put("orderToken", purchase.getOrderToken());
        param.put("purchaseToken", purchase.getPurchaseToken());

        param.put("quantity", purchase.getQuantity());
        param.put("isAcknowledged", purchase.getAcknowledged());
        param.put("hgOrderNum", purchase.getExtra());

        String orderId = purchase.getOrderId();
        String originalJson = purchase.toString();
        // The ticket is recorded twice, as received from the SDK and as sent to the server, and
        // both happen before verification starts.
        DataAnalyzeUtils.getTicketFromSDK(context, orderId, originalJson, null, null, ThirdChannel.TAPTAP_PAY.getTag());
        DataAnalyzeUtils.sendTicketToServer(context, null, null, purchase.getOrderId(),purchase.toString(), ThirdChannel.TAPTAP_PAY.getTag());
        // 校验orders
        TapTapUtil.verifyTapTapReceipts(context, param, listener);
    }

    /**
     * Only stores the credentials; the SDK itself is initialised later, by
     * ThirdTapTap.getTapPayment.
     */
    public static void initTapTapSdk (String mClientId, String mClientToken){
        clientId = mClientId;
        clientToken = mClientToken;
    }

    public static void queryPurchasesAsync(final Context context) {
        try {
            Log.d(TAG, "queryPurchasesAsync..");
            if(TextUtils.isEmpty(clientId)){
                Log.d(TAG, "queryPurchasesAsync..clientId is empty");
                return;
            }
            if(TextUtils.isEmpty(clientToken)){
                Log.d(TAG, "queryPurchasesAsync..clientToken is empty");
                return;
            }
            final TapPayment taPayment = ThirdTapTap.getTapPayment(context, clientId, clientToken);
            ThirdTapTap.queryUnfinishedPurchaseAsync(taPayment, new PurchasesResponseListener(){

                @Override
                public void onQueryPurchasesResponse(TapPaymentResult result, List<Purchase> purchases) {
                    // A null result, a non-OK code or a null list all count as nothing to do; an
                    // empty list simply runs the loop zero times.
                    if (result == null || result.getResponseCode() != TapPaymentResponseCode.OK ||purchases == null) {
                        Log.d(TAG, "queryUnfinishedPurchaseAsync..purchases is empty");
                        return;
                    }
                    // Every purchase is verified with its own callback, so the replies may arrive
                    // in any order.
                    for (Purchase p: purchases){
                        verifyThenConsume(context, taPayment, p);
                    }
                }
            });

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void verifyThenConsume(final Context context, final TapPayment taPayment, final Purchase purchase) {
        Log.d(TAG, "verifyThenConsume");
        // purchase state 1: purchased
        if (purchase != null && purchase.getPurchaseState() == 1) {
            final String originalJson = purchase.toString();
            handleNotifyOrder(context, purchase, new IResultListener() {
                @Override
                public void onRet(String result) {
                    if (result.equals("success")) {
                        // The order argument is null because the sweep has no order context; only
                        // the purchase's own fields are recorded.
                        DataAnalyzeUtils.getTicketFromServer(context, null, null, purchase.getOrderId(),originalJson, ThirdChannel.TAPTAP_PAY.getTag(), "1", "success");
                        // 消耗掉
                        ThirdTapTap.consumePurchase(taPayment, purchase, new FinishPurchaseResponseListener() {
                            @Override
                            public void onFinishPurchaseResponse(TapPaymentResult result, Purchase purchase) {
                                // Any non-null result counts as success without a check of its
                                // code; ThirdTapTap.consumePurchase always hands back OK.
                                if (result == null) {
                                    Log.d(TAG, "consumePurchase Error, TapPaymentResult is null");
                                    return;
                                }
                                Logger.d(TAG, "consumePurchase success");

                            }
                        });
                    } else {
                        // A failed verification is recorded with status "0" and the verifier's
                        // reply, and the purchase is not finished.
                        DataAnalyzeUtils.getTicketFromServer(context, null, null, purchase.getOrderId(),originalJson, ThirdChannel.TAPTAP_PAY.getTag(), "0", result);
                        Log.d(TAG, "verify receipt fail");
                    }
                }
            });

        }else{
            Log.d(TAG, "Purchase State is not purchased.");
        }
    }
}
