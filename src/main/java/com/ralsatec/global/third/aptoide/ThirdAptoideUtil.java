/*
 * Static helpers shared by the Aptoide payment flow and by purchase recovery. They hold a lazily
 * built shared BillingClient, a reconciliation that queries inapp and then subs purchases on a
 * background thread, and notifyOrder, which reports a purchase, has it verified by the server and
 * consumes it once verified. The shared client uses the key stored by initSdk, so initSdk must
 * come before the first getAptoideBillingClient call. ThirdAptoide calls checkPurchases and
 * notifyOrder with its own client, while queryPurchasesAsync uses the shared one. Results travel
 * back as strings, where exactly "success" means verified and consumed.
 */
package com.ralsatec.global.third.aptoide;

import android.content.Context;
import android.util.Log;

import com.flatten.hierarchy.billing.BillingClient;
import com.flatten.hierarchy.billing.Purchase;
import com.flatten.hierarchy.billing.PurchasesUpdatedListener;
import com.flatten.hierarchy.billing.ResponseCode;
import com.flatten.hierarchy.factory.BillingClientFactory;
import com.flatten.hierarchy.listeners.BillingClientStateListener;
import com.flatten.hierarchy.listeners.ConsumeResponseListener;
import com.flatten.hierarchy.types.SkuType;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.reflect.AptoideUtil;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Aptoide 支付工具类
 */
public class ThirdAptoideUtil {
    private static final String TAG = "hgsdk.ThirdAptoideUtil";
    /**
     * volatile so the unlocked null check in getAptoideBillingClient sees a fully published
     * client.
     */
    private static volatile BillingClient aptoideBillingClient;
    /**
     * Written by initSdk and read only when the shared client is first built.
     */
    private static String base64EncodedPublicKey;

    /**
     * Double-checked locking: the outer check avoids the lock once the client exists, and the
     * inner check keeps two racing threads from both building it. The key in use at that moment
     * stays fixed for the client's lifetime.
     */
    public static BillingClient getAptoideBillingClient(Context mContext) {
        if (aptoideBillingClient == null) {
            synchronized (ThirdAptoideUtil.class) {
                if (aptoideBillingClient == null) {
                    install(mContext, base64EncodedPublicKey);
                }
            }
        }
        return aptoideBillingClient;
    }

    /**
     * Replaces the shared client every time it is called and takes no lock. Its listener ignores
     * updates, so purchases launched through this client would not be reported back.
     */
    public static BillingClient install(Context context, String base64EncodedPublicKey) {
        aptoideBillingClient = BillingClientFactory.create(context.getApplicationContext(), base64EncodedPublicKey, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                //do nothing
            }
        });
        return aptoideBillingClient;
    }

    /**
     * 初始化 Aptoide 公钥
     *
     * @param base64EncodedPublicKey
     */
    public static void initSdk(String base64EncodedPublicKey) {
        Logger.d(TAG, "init..Aptoide..Sdk...base64EncodedPublicKey: " + base64EncodedPublicKey);
        // Only stores the key; a shared client that already exists keeps the key it was built
        // with.
        ThirdAptoideUtil.base64EncodedPublicKey = base64EncodedPublicKey;
    }

    /**
     * 已购订单查询
     *
     * @param mContext
     */
    public static void queryPurchasesAsync(final Context mContext) {
        Logger.d(TAG, "queryPurchasesAsync..Aptoide.base64EncodedPublicKey:" + base64EncodedPublicKey);
        final BillingClient billingClient = getAptoideBillingClient(mContext);
        // Same connect-then-query pattern as pay; a failed setup or a disconnect is only logged
        // and nothing is retried.
        if (!billingClient.isReady()) {
            Logger.d(TAG, "queryPurchasesAsync: Start connection...");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    Logger.d(TAG, "queryPurchasesAsync..onBillingSetupFinished responseCode: " + responseCode);
                    if (responseCode == ResponseCode.OK.getCode()) {
                        startQueryPurchasesAsync(mContext, billingClient);
                    } else {
                        Logger.d(TAG, "queryPurchasesAsync..onBillingSetupFinished..failed");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Logger.d(TAG, "queryPurchasesAsync...onBillingServiceDisconnected");
                }
            });
        } else {
            Logger.d(TAG, "queryPurchasesAsync..is...ready....directly");
            startQueryPurchasesAsync(mContext, billingClient);
        }
    }

    /**
     * 启动异步查询
     *
     * @param mContext
     * @param billingClient
     */
    private static void startQueryPurchasesAsync(Context mContext, BillingClient billingClient) {
        Logger.d(TAG, "startQueryPurchasesAsync");
        checkPurchases(mContext, billingClient, "startQueryPurchasesAsync");
    }

    /**
     * 订单查询
     *
     * @param mContext
     * @param billingClient
     */
    public static void checkPurchases(final Context mContext, final BillingClient billingClient, final String refer) {
        // queryPurchases returns its result directly, so both queries run on a new thread instead
        // of the caller's; each call starts a fresh thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, refer + "...checkPurchases....start");
                List<Purchase> purchases;

                // query in app
                purchases = billingClient.queryPurchases(SkuType.inapp.toString()).getPurchasesList();
                // A null or empty list is only logged, and the subs query still runs afterwards.
                if (purchases == null || purchases.isEmpty()) {
                    Logger.d(TAG, refer + "...checkPurchases....purchases is null");
                } else {
                    Logger.d(TAG, refer + "...checkPurchases....purchases size: " + purchases.size());
                    // Order, payListener and resultListener are passed as null, so recovered
                    // purchases are verified and consumed without any payment callback.
                    processPurchases(mContext, billingClient, purchases, null, null, null, refer);
                }

                // query subs
                purchases = billingClient.queryPurchases(SkuType.subs.toString()).getPurchasesList();
                // Subscriptions are queried after in-app purchases, on the same background thread.
                if (purchases == null || purchases.isEmpty()) {
                    Logger.d(TAG, refer + "...checkPurchases....subs is null");
                } else {
                    Logger.d(TAG, refer + "...checkPurchases....subs size: " + purchases.size());
                    processPurchases(mContext, billingClient, purchases, null, null, null, refer);
                }

                Logger.d(TAG, refer + "...checkPurchases....end");
            }
        }).start();
    }

    /**
     * 订单处理
     *
     * @param purchases
     */
    private static void processPurchases(final Context mContext, final BillingClient billingClient, final List<Purchase> purchases,
                                         OrderResult mOrderResult, OnPayListener payListener, IResultListener resultListener, String refer) {
        // Each purchase starts its own verification; a failure for one does not stop the others.
        for (final Purchase purchase : purchases) {
            Logger.d(TAG, refer + "...processPurchases...purchase: " + purchase);
            notifyOrder(mContext, billingClient, purchase, mOrderResult, payListener, resultListener, refer);
        }
    }

    /**
     * 订单统一处理
     *
     * @param mContext
     * @param billingClient
     * @param purchase
     */
    public static void notifyOrder(Context mContext, BillingClient billingClient, Purchase purchase,
                                   OrderResult mOrderResult, OnPayListener payListener, IResultListener resultListener, String refer) {
        // 获取订单信息，发送到SDK Server（SDK传递的订单信息）
        DataAnalyzeUtils.getTicketFromSDK(mContext, purchase.getOrderId(), purchase.getOriginalJson(), mOrderResult, null, ThirdChannel.APTOIDE_PAY.getTag());
        // 订单处理
        handleNotifyOrder(mContext, purchase, new IResultListener() {
            // The SDK-side ticket was reported before verification; this callback reports the
            // server's verdict and, on success, consumes the purchase.
            @Override
            public void onRet(String ret) {
                Logger.d(TAG, refer + "...notifyOrder...onRet: " + ret);
                // Exact string comparison: "success" reports status "1" and consumes, while any
                // other string reports "0" with that string as the reason.
                if (ret.equals("success")) {
                    // 订单校验结果上报到SDK Server
                    DataAnalyzeUtils.getTicketFromServer(mContext, mOrderResult, null, purchase.getOrderId(), purchase.getOriginalJson(), ThirdChannel.APTOIDE_PAY.getTag(), "1", "success");
                    // With a null client the verdict is still reported, but resultListener is
                    // never called.
                    if (billingClient != null) {
                        // 消耗已校验的订单
                        billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(int responseCode, String purchaseToken) {
                                Logger.d(TAG, refer + "...Consumption finished. Purchase: " + purchaseToken + ", result: " + responseCode);
                                // resultListener gets "success" only when verification and
                                // consumption both succeeded; a consumption error returns a
                                // message that ThirdAptoide treats as a payment failure.
                                if (responseCode == ResponseCode.OK.getCode()) {
                                    Logger.d(TAG, refer + "...Consumption successful. Provisioning.");
                                    if (resultListener != null) {
                                        resultListener.onRet("success");
                                    }
                                } else {
                                    Logger.d(TAG, refer + "...Error while consuming token: " + purchaseToken);
                                    if (resultListener != null) {
                                        resultListener.onRet("Error while consuming token: " + purchaseToken);
                                    }
                                }
                                Logger.d(TAG, refer + "...End consumption flow.");
                            }
                        });
                    }
                } else {
                    // 订单校验结果上报到SDK Server
                    DataAnalyzeUtils.getTicketFromServer(mContext, mOrderResult, null, purchase.getOrderId(), purchase.getOriginalJson(), ThirdChannel.APTOIDE_PAY.getTag(), "0", ret);
                    // The listener gets the fixed text "verify receipt fail"; the server's own
                    // reason goes only into the report above.
                    if (resultListener != null) {
                        resultListener.onRet("verify receipt fail");
                    }
                }
            }
        });
    }

    /**
     * 订单处理
     *
     * @param purchase
     */
    public static void handleNotifyOrder(Context mContext, Purchase purchase, IResultListener resultListener) {
        // Fields sent for verification; the SDK order number is read from the purchase, not from
        // an OrderResult.
        HashMap<String, Object> map = new HashMap<>();
        map.put("hgOrderNum", purchase.getHgOrderNum());
        map.put("packageName", mContext.getPackageName());
        map.put("sku", purchase.getSku());
        map.put("purchaseToken", purchase.getPurchaseToken());
        map.put("originalJson", purchase.getOriginalJson());
        map.put("purchaseID", purchase.getOrderId());
        Log.d(TAG, "hgOrderNum: " + purchase.getHgOrderNum());
        Log.d(TAG, "purchaseID: " + purchase.getOrderId());
        Log.d(TAG, "sku: " + purchase.getSku());
        Log.d(TAG, "purchaseToken: " + purchase.getPurchaseToken());
        Log.d(TAG, "originalJson: " + purchase.getOriginalJson());
        // The ticket is reported before verification starts, and AptoideUtil hands the
        // verification result string to resultListener.
        DataAnalyzeUtils.sendTicketToServer(mContext, null, null, purchase.getOrderId(), purchase.getOriginalJson(), ThirdChannel.APTOIDE_PAY.getTag());
        AptoideUtil.verifyAptoideReceipts(mContext, map, resultListener);
    }
}
