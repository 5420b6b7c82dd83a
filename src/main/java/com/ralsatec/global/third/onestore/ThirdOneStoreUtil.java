/*
 * Looks for owned, unconsumed in-app purchases outside a pay call, using a static PurchaseClient
 * and connection flag kept across calls. queryPurchasesAsync is rate limited and needs init to
 * have set the key. It connects if needed, verifies each returned purchase's signature, sends
 * verified ones for server receipt verification and consumes those the server accepts; every
 * outcome is only logged. The two handleNotifyOrder overloads build the receipt parameters either
 * from the purchase alone or from an OrderResult; ThirdOneStore uses the second.
 */
package com.ralsatec.global.third.onestore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.QueryPurchasesListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.reflect.OneStoreUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.List;

public class ThirdOneStoreUtil {
    private static final String TAG = "hgsdk.plugin.ThirdOneStoreUtil";

    // Minimum time between two purchase queries
    private static final long DEFAULT_INTERVAL = 2 * 1000;

    /**
     * Built on the first query that passes the key check, with an update listener that ignores its
     * input; results arrive only through the query and consume callbacks.
     */
    private static PurchaseClient mPurchaseClient;
    /**
     * Written only by startConnection and read by executeServiceRequest.
     */
    private static boolean isServiceConnected;

    /**
     * Zero until the first query, so the first call passes the interval check.
     */
    private static long lastStartQueryTimerTimestamp;

    private static String base64PublicKey;

    /**
     * Must run before queryPurchasesAsync, which otherwise returns early. The key is also what
     * AppSecurity.verifyPurchase checks signatures against.
     */
    public static void init(String publicKey) {
        base64PublicKey = publicKey;
        AppSecurity.setPublicKey(base64PublicKey);
    }

    /**
     * The context builds the client only on the first pass; later calls reuse that client and its
     * original context. Any Throwable is printed and swallowed.
     */
    public static void queryPurchasesAsync(final Context mContext) {
        try {
            if (System.currentTimeMillis() - lastStartQueryTimerTimestamp < DEFAULT_INTERVAL) {
                Logger.d("needn't queryPurchasesAsync, timestamp too short");
                return;
            }

            // The timestamp is set before the key check, so a call that stops on an empty key
            // still starts a new interval.
            lastStartQueryTimerTimestamp =  System.currentTimeMillis();

            if(TextUtils.isEmpty(base64PublicKey)) {
                Log.d(TAG, "queryPurchasesAsync..base64PublicKey is empty");
                return;
            }

            if(mPurchaseClient == null) {
                mPurchaseClient = PurchaseClient.newBuilder(mContext)
                        .setBase64PublicKey(base64PublicKey)
                        .setListener((iapResult, purchases) -> {

                        })
                        .build();
            }

            Runnable executeOnSuccess = () -> {
                Log.d(TAG, "queryPurchasesAsync..Setup successful. Querying inventory.");

                mPurchaseClient.queryPurchasesAsync("inapp", new QueryPurchasesListener() {
                    @Override
                    public void onPurchasesResponse(IapResult iapResult, List<PurchaseData> list) {
                        Log.d(TAG, "queryPurchasesAsync..onPurchasesResponse");
                        // A null result is logged and ignored, and nothing is consumed.
                        if(iapResult == null) {
                            Log.d(TAG, "queryPurchasesAsync..onPurchasesResponse..iapResult is null");
                            return;
                        }
                        if(iapResult.isSuccess()) {
                            // Each purchase is handled independently; a failed signature check is
                            // only logged, and that purchase stays unconsumed.
                            if (null != list && list.size() > 0) {
                                for(PurchaseData purchase : list) {
                                    String jsonStrings = purchase.getOriginalJson();
                                    String signatures = purchase.getSignature();
                                    if(AppSecurity.verifyPurchase(jsonStrings, signatures)) {
                                        notifyOrder(mContext, purchase);
                                    } else {
                                        Log.d(TAG, "queryPurchasesAsync..onPurchasesResponse..verifyPurchase fail");
                                    }
                                }
                            }
                        } else {
                           Log.d(TAG, "queryPurchasesAsync..onPurchasesResponse..error:" + iapResult.getMessage());
                        }
                    }
                });
            };

            executeServiceRequest(executeOnSuccess);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A disconnected request waits for a new connection and runs only if setup succeeds; a failed
     * setup is logged and the request is dropped.
     */
    private static void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect
            startConnection(runnable);
        }
    }

    /**
     * Consumes only when the server status is "success"; a rejected receipt leaves the purchase
     * unconsumed.
     */
    private static void notifyOrder(Context context, PurchaseData purchaseData) {
        handleNotifyOrder(context, purchaseData, status -> {
            if(status.equals("success")) {
                consumeAsync(purchaseData);
            }
            else {
                Log.d(TAG, "ThirdOneStoreUtil..notifyOrder failed");
            }
        });
    }

    /**
     * Calls the client directly, without the connection check, from inside the verification
     * callback that follows a successful query. Every outcome, including a token mismatch, is only
     * logged.
     */
    private static void consumeAsync(final PurchaseData purchaseData) {
        if(purchaseData == null) {
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseData(purchaseData).build();
        mPurchaseClient.consumeAsync(consumeParams, (iapResult, purchase) -> {
            if(purchase != null && iapResult != null && iapResult.isSuccess()) {
                if (purchase.getPurchaseToken().equals(purchaseData.getPurchaseToken())) {
                    Log.d(TAG, "doConsume consumeAsync success");
                } else {
                    Log.d(TAG, "doConsume consumeAsync failed");
                }
            } else if(iapResult != null) {
                Log.d(TAG, "doConsume consumeAsync failed, errMsg:" + iapResult.getMessage());
            } else {
                Log.d(TAG, "doConsume consumeAsync failed, iapResult is null");
            }
        });
    }

    /**
     * Used for purchases that have no OrderResult: amount "0", empty currency, and the order
     * number taken from the developer payload that PurchaseManager filled with hgOrderNum.
     */
    public static void handleNotifyOrder(Context context, PurchaseData purchaseData, final IResultListener listener1) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("status", 0);
        params.put("signature", purchaseData.getSignature());
        params.put("data", purchaseData.getOriginalJson());
        params.put("amount", "0");
        params.put("currency", "");
        params.put("hgOrderNum", purchaseData.getDeveloperPayload());
        OneStoreUtil.verifyOneStoreReceipts(context, params, listener1);
    }

    /**
     * Takes amount, currency and order number from the order, and sends a ticket before requesting
     * verification.
     */
    public static void handleNotifyOrder(Context context, PurchaseData purchaseData, OrderResult orderResult, final IResultListener listener1) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("status", 0);
        params.put("signature", purchaseData.getSignature());
        params.put("data", purchaseData.getOriginalJson());
        params.put("amount", orderResult.getAmount());
        params.put("currency", orderResult.getCurrency());
        params.put("hgOrderNum", orderResult.getHgOrderNum());

        // notify
        DataAnalyzeUtils.sendTicketToServer(context, null, null, purchaseData.getOrderId(), purchaseData.getOriginalJson(), "OneStore");

        OneStoreUtil.verifyOneStoreReceipts(context, params, listener1);
    }

    /**
     * The flag becomes true only when setup succeeds and a success action is given, which every
     * caller here passes. A failed or null result clears the flag and drops the request after
     * logging.
     */
    private static void startConnection(Runnable executeOnSuccess) {
        Logger.d(TAG, "startConnection");

        mPurchaseClient.startConnection(new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(final IapResult iapResult) {
                if (iapResult != null && iapResult.isSuccess()) {
                    if (executeOnSuccess != null) {
                        isServiceConnected = true;
                        executeOnSuccess.run();
                    }
                } else {
                    isServiceConnected = false;
                    if(iapResult != null) {
                        Log.d(TAG, "ThirdOneStoreUtil...iapResult..error:" + iapResult.getMessage());
                    } else {
                        Log.d(TAG, "ThirdOneStoreUtil...iapResult is null");
                    }
                }
            }

            @Override
            public void onServiceDisconnected() {
                isServiceConnected = false;
                Log.d(TAG, "ThirdOneStoreUtil...onServiceDisconnected");
            }
        });
    }
}
