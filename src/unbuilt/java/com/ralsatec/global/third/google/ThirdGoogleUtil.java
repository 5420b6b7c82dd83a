package com.ralsatec.global.third.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.GoodsIdBean;
import com.ralsatec.global.bean.SkuDetailBean;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.domain.GooglePlayOrder;
import com.ralsatec.global.listener.IGoogleOrderListener;
import com.ralsatec.global.listener.ISkuDetailsListener;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.global.Global;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper around Play Billing, in-app review and Play age signals. All state is static and
 * shared by every caller.
 */
public class ThirdGoogleUtil {

    private static final String TAG = "hgsdk.plugin.ThirdGoogleUtil";
    private static Timer queryTimer;

    /**
     * Stays "" until getBillingConfigAsync first succeeds.
     */
    public static String userBillingCountryCode = "";

    private static BillingClient billingClient;
    private static String[] mGameGoodsArray;
    private static List<GoodsIdBean> mGameGoogleGoodsList;

    public static void queryTicket(final Context context) {
        Log.d(TAG, "ThirdGoogleUtil...queryTicket");
        if (billingClient == null) {
            // One client is shared by every entry point and is built by whichever runs first,
            // using the context given then. The builders in querySku and queryChannelSku omit
            // enableAutoServiceReconnection, so whether the client reconnects by itself depends on
            // which method built it. The purchases-updated listener is empty, so purchases reach
            // this class only through queryPurchasesAsync.
            billingClient = BillingClient.newBuilder(context)
                    .setListener((billingResult, list) -> {
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        if (!billingClient.isReady()) {
            Logger.d("ThirdGoogleUtil...billing client not ready");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Logger.d("ThirdGoogleUtil...onBillingServiceDisconnected");
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult == null) {
                        Logger.d("ThirdGoogleUtil...onBillingSetupFinished... null billingResult");
                    }
                    Logger.d("ThirdGoogleUtil...onBillingSetupFinished");
                    int responseCode = billingResult.getResponseCode();
                    String msg = billingResult.getDebugMessage();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // With the dialog flag set, only the count decides the dialog: 1 if any
                        // purchase exists, 0 if none. Nothing is verified or consumed on this
                        // path.
                        startQueryPurchase(context, true);
                        getBillingConfigAsync();
                    } else {
                        Logger.d("ThirdGoogleUtil...onBillingSetupFinished,responseCode:" + responseCode + ",msg:" + msg);
                    }
                }
            });
        } else {
            Logger.d("ThirdGoogleUtil...ready");
            startQueryPurchase(context, true);
            getBillingConfigAsync();
        }
    }

    private static long lastStartQueryTimerTimestamp = 0;
    /**
     * Minimum gap in ms between accepted startQueryTimer calls.
     */
    private static final long DEFAULT_INTERVAL = 2000L;

    public static void startQueryTimer(final Context context) {
        try {
            // Calls within 2000 ms of the last accepted call are dropped, and only accepted calls
            // move the timestamp. Example: calls at 0, 1500 and 2100 ms start the timer at 0 and
            // at 2100 only.
            if ((System.currentTimeMillis() - lastStartQueryTimerTimestamp) < DEFAULT_INTERVAL) {
                Logger.d("needn't startQueryTimer, timestamp too short");
                return;
            } else {
                lastStartQueryTimerTimestamp = System.currentTimeMillis();
            }
            Log.d(TAG, "ThirdGoogleUtil...startQueryTimer");
            // Any running timer is cancelled first, so at most one periodic query is scheduled at
            // a time.
            stopQueryTimer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "ThirdGoogleUtil...startQueryTimer...TimerTask...run()");
                        if (billingClient == null) {
                            billingClient = BillingClient.newBuilder(context)
                                    .setListener((billingResult, list) -> {
                                    })
                                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                            .enableOneTimeProducts().build())
                                    .enableAutoServiceReconnection()
                                    .build();
                        }
                        if (!billingClient.isReady()) {
                            Logger.d("ThirdGoogleUtil...billing client not ready");
                            billingClient.startConnection(new BillingClientStateListener() {
                                @Override
                                public void onBillingServiceDisconnected() {
                                    Logger.d("ThirdGoogleUtil...onBillingServiceDisconnected");
                                }

                                @Override
                                public void onBillingSetupFinished(BillingResult billingResult) {
                                    if (billingResult == null) {
                                        Logger.d("ThirdGoogleUtil...onBillingSetupFinished... null billingResult");
                                    }
                                    Logger.d("ThirdGoogleUtil...onBillingSetupFinished");
                                    int responseCode = billingResult.getResponseCode();
                                    String msg = billingResult.getDebugMessage();
                                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                                        // The timer path verifies and consumes. After a fresh
                                        // connection only the purchases are queried. On this path
                                        // the billing config is fetched only when the client was
                                        // already ready.
                                        startQueryPurchase(context, false);
                                    } else {
                                        Logger.d("ThirdGoogleUtil...onBillingSetupFinished,responseCode:" + responseCode + ",msg:" + msg);
                                    }
                                }
                            });
                        } else {
                            Logger.d("ThirdGoogleUtil...ready");
                            startQueryPurchase(context, false);
                            getBillingConfigAsync();
                        }
                    } catch (Throwable e) {
                        // Catching everything here keeps the Timer thread alive, because an
                        // exception leaving run() would end that thread and cancel every later
                        // run.
                        Logger.d(TAG, "ThirdGoogleUtil exception1:" + e.getMessage());
                    }
                }
            };
            queryTimer = new Timer();
            // The first run happens at once and then every 600000 ms (10 * 60 * 1000), that is
            // every ten minutes, until stopQueryTimer cancels it.
            queryTimer.schedule(task, 0, 10 * 60 * 1000);
        } catch (Throwable e) {
            Logger.d(TAG, "ThirdGoogleUtil exception2:" + e.getMessage());
        }
    }

    public static void stopQueryTimer() {
        try {
            if (queryTimer != null) {
                Logger.d("ThirdGoogleUtil...stopQueryTimer");
                // A cancelled java.util.Timer cannot schedule again, so the field is cleared and
                // the next start builds a fresh one. With no timer running this does nothing.
                queryTimer.purge();
                queryTimer.cancel();
                queryTimer = null;
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            e.printStackTrace();
        }
    }

    private static void startQueryPurchase(final Context context, final boolean isShowResultDialog) {
        Logger.d("isShowResultDialog: " + isShowResultDialog);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            Logger.d("ThirdGoogleUtil...list.size:" + list.size());
            if (list.size() > 0) {
                if (isShowResultDialog) {
                    GoogleUtil.showTicketResultDialog(context, 1);
                } else {
                    for (final Purchase purchase : list) {
                        // Pending and unspecified purchases are skipped. Only PURCHASED ones are
                        // reported, verified and consumed.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            //data analyze data
                            DataAnalyzeUtils.getTicketFromSDK(
                                    context,
                                    purchase.getOrderId(),
                                    purchase.getOriginalJson(),
                                    null,
                                    null,
                                    "Google Pay"
                            );
                            // Each purchase is reported twice before verification, once as an SDK
                            // ticket and once as a fill order.
                            DataAnalyzeUtils.getTicketFromFillOrder(
                                    context,
                                    purchase.getOrderId(),
                                    purchase.getOriginalJson(),
                                    null,
                                    null,
                                    "Google Pay"
                            );
                            // 玩法票据,判断是否拥有玩法票据验证时的obfuscatedAccountId参数
                            if (TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
                                //查询结束点数上报
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("origin_json", purchase.getOriginalJson());
                                    object.put("order_id", purchase.getOrderId());
                                    object.put("purchase_token", purchase.getPurchaseToken());
                                    object.put("type", "outer_buy");
                                } catch (JSONException ignored) {
                                }
                                DataAnalyzeUtils.track(context, "query_end_no_hg_order_num", object);
                                handleNotifyPointsOrder(context, purchase, new IGoogleOrderListener() {
                                    @Override
                                    public void onRet(String status, GooglePlayOrder googlePlayOrder) {

                                        //data analyze data
                                        DataAnalyzeUtils.getCheckTicketFromFillOrder(
                                                context,
                                                purchase.getOrderId(),
                                                purchase.getOriginalJson(),
                                                null,
                                                null,
                                                "Google Pay",
                                                true
                                        );
                                        // When the server reports that it consumed the purchase,
                                        // the local consume is skipped so the same token is not
                                        // consumed twice.
                                        if (googlePlayOrder != null && googlePlayOrder.isConsumeByServer()) {
                                            return;
                                        }
                                        consume(context, status, purchase);
                                    }
                                });
                            }else{
                                handleNotifyOrder(context, purchase, new IGoogleOrderListener() {
                                    @Override
                                    public void onRet(String status, GooglePlayOrder googlePlayOrder) {

                                        //data analyze data
                                        DataAnalyzeUtils.getCheckTicketFromFillOrder(
                                                context,
                                                purchase.getOrderId(),
                                                purchase.getOriginalJson(),
                                                null,
                                                null,
                                                "Google Pay",
                                                false
                                        );
                                        if (googlePlayOrder != null && googlePlayOrder.isConsumeByServer()) {
                                            return;
                                        }
                                        consume(context, status, purchase);
                                    }
                                });
                            }
                        }else {
                            continue;
                        }
                    }
                }
            } else {
                if (isShowResultDialog) {
                    GoogleUtil.showTicketResultDialog(context, 0);
                }
            }
        });
    }

    /*
     * consume the retried purchase
     * */
    private static void consume(final Context context, String status, final Purchase purchase) {
        // Consumes only when verification reported exactly "success" and the purchase is in state
        // 1, which is Purchase.PurchaseState.PURCHASED. Status must not be null. Any other result
        // leaves the purchase unconsumed, so the next timed query returns it and it is verified
        // again.
        if (status.equals("success") && purchase.getPurchaseState() == 1) {
            doConsume(context, purchase);
        }
    }

    private static void doConsume(final Context context, final Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        // The result is only logged and nothing retries here. A purchase that stays unconsumed
        // keeps appearing in later queryPurchasesAsync results.
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            int responseCode = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            Logger.d(TAG, "doConsume consumeAsync Billing responseCode:" + responseCode + ",msg:" + msg);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Logger.d(TAG, "doConsume consumeAsync getPurchaseState:" + purchase.getPurchaseState());
                    Logger.d(TAG, "doConsume consumeAsync success");
                } else {
                    Logger.d(TAG, "doConsume consumeAsync failed");
                }
            } else {
                String errMsg = ErrorCode2.PAY_FAILED.describeWithContext(context);
                if (!TextUtils.isEmpty(msg)) {
                    errMsg = "consumeAsync failed:" + msg;
                }
                Logger.d(TAG, "doConsume consumeAsync failed, errMsg:" + errMsg);
            }
        });
    }

    /**
     * Reports the ticket, then hands the purchase and callback on for verification. The status
     * given to the callback decides whether the caller consumes.
     */
    public static void handleNotifyOrder(Context context, Purchase purchase, IGoogleOrderListener callback) {
        HashMap<String, Object> userInfo = new HashMap<>();
        int google_ret = 0;
        // google_ret is only logged: 0 for state 1 (PURCHASED), 1 for anything else. The status,
        // amount and currency sent below are fixed at 0, 0 and "" whatever the purchase holds.
        if (purchase.getPurchaseState() != 1) {
            google_ret = 1;
        }
        Log.d(TAG, "handleNotifyOrder...purchase.getPurchaseState:" + google_ret);
        userInfo.put("serverAck", true);
        userInfo.put("status", 0);
        userInfo.put("signature", purchase.getSignature());
        userInfo.put("data", purchase.getOriginalJson());
        userInfo.put("amount", 0);
        userInfo.put("currency", "");
        userInfo.put("hgOrderNum", purchase.getAccountIdentifiers().getObfuscatedAccountId());
        userInfo.put("orderId", purchase.getOrderId());

        //data analyze data
        DataAnalyzeUtils.sendTicketToServer(
                context,
                null,
                null,
                purchase.getOrderId(),
                purchase.getOriginalJson(),
                "Google"
        );

        GoogleUtil.verifyGoogleReceipts(context, userInfo, callback);
    }

    public static void handleNotifyPointsOrder(Context context, Purchase purchase, IGoogleOrderListener callback) {
        Map<String, String> cpUserInfo = Global.getInstance().getCpUserInfo();
        // Returning here never calls the callback, so nothing is consumed on this run. The
        // purchase is picked up again by the next timed query once user info and a login exist.
        if (cpUserInfo == null) {
            Log.d(TAG, "handleNotifyPointsOrder...do..not..have..cp..userInfo......return");
            return;
        }
        String accessToken = Global.getInstance().getLoginResult() == null ? null
                : Global.getInstance().getLoginResult().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            Log.d(TAG, "handleNotifyPointsOrder...do..not..login...return");
            return;
        }

        HashMap<String, Object> userInfo = new HashMap<>();
        int google_ret = 0;
        if (purchase.getPurchaseState() != 1) {
            google_ret = 1;
        }
        Log.d(TAG, "handleNotifyPointsOrder...purchase.getPurchaseState:" + google_ret);
        userInfo.put("serverAck", true);
        userInfo.put("status", 0);
        userInfo.put("signature", purchase.getSignature());
        userInfo.put("data", purchase.getOriginalJson());
        userInfo.put("amount", 0);
        userInfo.put("currency", "");
        userInfo.put("orderId", purchase.getOrderId());
        userInfo.put("accessToken", accessToken);
        try {
            // Copied after the fixed keys, so an entry in the game user info with the same name,
            // such as "accessToken" or "orderId", replaces the value set above. If copying throws,
            // verification still goes ahead with the entries copied so far.
            Iterator iterator = cpUserInfo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                userInfo.put((String) entry.getKey(), entry.getValue());
            }
        } catch (Throwable e) {
            Logger.d("handle notify gp throwable:" + e);
        }

        //data analyze data
        DataAnalyzeUtils.sendTicketToServer(
                context,
                null,
                null,
                purchase.getOrderId(),
                purchase.getOriginalJson(),
                "Google"
        );

        GoogleUtil.verifyGooglePointsReceipts(context, userInfo, callback);
    }

    /*
     *query google store sku params
     * */
    public static void querySku(final Activity activity,
                                final List<GoodsIdBean> gameGoogleGoodsList,
                                final ISkuDetailsListener skuDetailsListener) {
        try {
            Logger.d(TAG, "ThirdGoogleUtil...querySku");

            // With no listener there is nowhere to report, so it returns silently. Every later
            // failure goes to onFailed.
            if (skuDetailsListener == null) {
                Logger.d(TAG, "null skuDetailsListener");
                return;
            }
            if (activity == null) {
                Logger.d(TAG, "null activity");
                skuDetailsListener.onFailed("null activity");
                return;
            }
            if (gameGoogleGoodsList == null || gameGoogleGoodsList.size() <= 0) {
                Logger.d(TAG, "null gameGoogleGoodsList, or gameGoogleGoodsList's length is zero");
                skuDetailsListener.onFailed("null gameGoogleGoodsList, or gameGoogleGoodsList's length is zero");
                return;
            }
            // This static array is read by querySkuDetails only after the connection is set up. A
            // second querySku or queryChannelSku call before then changes which ids the earlier
            // request asks for.
            mGameGoodsArray = new String[gameGoogleGoodsList.size()];
            for (int i = 0; i < gameGoogleGoodsList.size(); i++) {
                mGameGoodsArray[i] = gameGoogleGoodsList.get(i).getGoogleGoodsId();
            }
            // Only querySku sets this list. queryChannelSku keeps the list from the last querySku,
            // and handleSkuDetailResultV2 maps game goods ids from it.
            ThirdGoogleUtil.mGameGoogleGoodsList = gameGoogleGoodsList;
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener((billingResult, list) -> {
                        })
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts().build())
                        .build();
            }
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        skuDetailsListener.onFailed("querySku...onBillingServiceDisconnected");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // A null result is reported as a failure and is not read.
                        if (billingResult == null) {
                            skuDetailsListener.onFailed("onBillingSetupFinished...null billingResult");
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String msg = billingResult.getDebugMessage();
                        Logger.d(TAG, "onBillingSetupFinished responseCode:" + responseCode + ",msg:" + msg);

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            querySkuDetails(skuDetailsListener);
                            getBillingConfigAsync();
                        } else {
                            skuDetailsListener.onFailed("onBillingSetupFinished responseCode:" + responseCode + ",msg:" + msg);
                        }
                    }
                });
            } else {
                querySkuDetails(skuDetailsListener);
                getBillingConfigAsync();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            e.printStackTrace();
            Logger.d("ex:" + e.getMessage());
        }
    }

    /*
     *query google store sku params
     * */
    public static void queryChannelSku(final Activity activity, final List<String> gameGoodsList, final ISkuDetailsListener skuDetailsListener) {
        try {
            Logger.d(TAG, "ThirdGoogleUtil...querySku...gameGoodsList");
            if (skuDetailsListener == null) {
                Logger.d(TAG, "null skuDetailsListener");
                return;
            }
            if (activity == null) {
                Logger.d(TAG, "null activity");
                skuDetailsListener.onFailed("null activity");
                return;
            }
            if (gameGoodsList == null || gameGoodsList.size() <= 0) {
                Logger.d(TAG, "null gameGoodsList, or gameGoodsList's length is zero");
                skuDetailsListener.onFailed("null gameGoodsList, or gameGoodsList's length is zero");
                return;
            }
            mGameGoodsArray = new String[gameGoodsList.size()];
            for (int i = 0; i < gameGoodsList.size(); i++) {
                mGameGoodsArray[i] = gameGoodsList.get(i);
            }
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener((billingResult, list) -> {
                        })
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts().build())
                        .build();
            }
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        skuDetailsListener.onFailed("querySku...onBillingServiceDisconnected");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult == null) {
                            skuDetailsListener.onFailed("onBillingSetupFinished...null billingResult");
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String msg = billingResult.getDebugMessage();
                        Logger.d(TAG, "onBillingSetupFinished responseCode:" + responseCode + ",msg:" + msg);

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            querySkuDetails(skuDetailsListener);
                            getBillingConfigAsync();
                        } else {
                            skuDetailsListener.onFailed("onBillingSetupFinished responseCode:" + responseCode + ",msg:" + msg);
                        }
                    }
                });
            } else {
                querySkuDetails(skuDetailsListener);
                getBillingConfigAsync();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            e.printStackTrace();
            Logger.d("ex:" + e.getMessage());
        }
    }

    /*
     *query google store sku detail info
     * */
    private static void querySkuDetails(final ISkuDetailsListener skuDetailsListener) {
        try {
            Logger.d(TAG, "ThirdGoogleUtil...querySkuDetails");
            if (mGameGoodsArray == null || mGameGoodsArray.length <= 0) {
                skuDetailsListener.onFailed("mGameGoodsArray's length is zero");
                return;
            } else {
                Logger.d(TAG, "ThirdGoogleUtil...queryProductDetails");
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String id : mGameGoodsArray) {
                    // Every id is queried as an in-app product, so subscription ids return no
                    // details.
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 QueryProductDetailsResult queryProductDetailsResult) {
                                handleSkuDetailResultV2(billingResult, queryProductDetailsResult, skuDetailsListener);
                            }
                        });
            }

        } catch (Exception e) {
            Logger.d(TAG, "querySkuDetails　Exception" + e.getMessage());
        }
    }

    private static void handleSkuDetailResultV2(BillingResult billingResult,
                                                QueryProductDetailsResult queryProductDetailsResult,
                                                ISkuDetailsListener skuDetailsListener) {
        int responseCode = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        Logger.d(TAG, "handleSkuDetailResultV2 responseCode:" + responseCode + ",msg:" + msg);
        // Every non-OK code ends in onFailed with the code and debug message. Only the grouping
        // and the log text differ.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                // Only products with one-time offer details become beans, so the success list can
                // be shorter than the request or even empty. Ids that Play does not return are
                // simply absent: asking for 3 ids with 2 found gives at most 2 beans.
                if (!productDetailsList.isEmpty()) {
                    List<SkuDetailBean> sdBeanList = new ArrayList<>();
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
                    SkuDetailBean sdBean;
                    for (ProductDetails productDetails : productDetailsList) {
                        oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (oneTimePurchaseOfferDetails != null) {
                            //New logic
                            Logger.d("new logic");
                            Logger.d("productId:" + productDetails.getProductId());
                            Logger.d("price:" + oneTimePurchaseOfferDetails.getFormattedPrice());
                            Logger.d("currency:" + oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                            Logger.d("amount:" + oneTimePurchaseOfferDetails.getPriceAmountMicros());
                            Logger.d("title:" + productDetails.getTitle());
                            Logger.d("desc:" + productDetails.getDescription());
                            Logger.d("type:" + productDetails.getProductType());

                            sdBean = new SkuDetailBean();
                            sdBean.setGoogleGoodsId(productDetails.getProductId());//谷歌商品id
                            sdBean.setPrice(oneTimePurchaseOfferDetails.getFormattedPrice());
                            sdBean.setCurrency(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                            // The amount is in micros, so a price of 0.99 becomes 990000.
                            sdBean.setAmount(oneTimePurchaseOfferDetails.getPriceAmountMicros());
                            sdBean.setTitle(productDetails.getTitle());
                            sdBean.setDescription(productDetails.getDescription());
                            sdBean.setType(productDetails.getProductType());
                            if (mGameGoogleGoodsList != null && !mGameGoogleGoodsList.isEmpty()) {
                                for (GoodsIdBean idBean : mGameGoogleGoodsList) {
                                    // The first matching entry wins. With no match, the game goods
                                    // id stays unset.
                                    if (sdBean.getGoogleGoodsId().equals(idBean.getGoogleGoodsId())) {
                                        sdBean.setGameGoodsId(idBean.getGameGoodsId());
                                        break;
                                    }
                                }
                            }
                            sdBeanList.add(sdBean);
                        }
                    }
                    if (skuDetailsListener != null) {
                        skuDetailsListener.onSuccess(sdBeanList);
                    }
                } else {
                    Logger.d("handleSkuDetailResultV2 没有查到商品，检查谷歌后台是否有该商品或者谷歌账号是否在已支持的地区");
                    if (skuDetailsListener != null) {
                        skuDetailsListener.onFailed("handleSkuDetailResultV2:null productDetailsList list");
                    }
                }
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                if (skuDetailsListener != null) {
                    skuDetailsListener.onFailed("handleSkuDetailResultV2 FEATURE_NOT_SUPPORTED:" + responseCode + " " + msg);
                }

                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Logger.d(TAG, "handleSkuDetailResultV2 ERROR: " + responseCode + " " + msg);
                if (skuDetailsListener != null) {
                    skuDetailsListener.onFailed("handleSkuDetailResultV2 ERROR:" + responseCode + " " + msg);
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Logger.d(TAG, "handleSkuDetailResultV2 USER_CANCELED:" + responseCode + " " + msg);
                if (skuDetailsListener != null) {
                    skuDetailsListener.onFailed("handleSkuDetailResultV2 USER_CANCELED:" + responseCode + " " + msg);
                }
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if (skuDetailsListener != null) {
                    skuDetailsListener.onFailed("handleSkuDetailResultV2 ITEM_ALREADY_OWNED:" + responseCode + " " + msg);
                }
                break;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                if (skuDetailsListener != null) {
                    skuDetailsListener.onFailed("handleSkuDetailResultV2 ITEM_NOT_OWNED:" + responseCode + " " + msg);
                }
                break;
            default:
                Logger.d(TAG, "handleSkuDetailResultV2 failed, responseCode: " + responseCode + " " + msg);
                if (skuDetailsListener != null) {
                    skuDetailsListener.onFailed("handleSkuDetailResultV2 failed, responseCode:" + responseCode + " " + msg);
                }
                break;
        }
    }

    public static void review(Activity activity, int googleVersion) {
        Log.d("hgsdk", "ThirdGoogleUtil review type:" + googleVersion);
        int googleOldVersion = 0;
        // 0 selects the in-app review API. Any other value opens the Play Store page.
        if (googleVersion == googleOldVersion) {
            reviewWithGoogleApi(activity);
        } else {
            reviewWithOpenGooglePlayStore(activity);
        }
    }

    /**
     * Google Review API
     */
    private static void reviewWithGoogleApi(Activity activity) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            OnCompleteListener<ReviewInfo> completeListener = task1 -> {
                Log.d("hgsdk", "request review flow complete .");
                // The review UI is launched only when the request succeeds. A failed request is
                // logged and nothing else happens.
                if (task1.isSuccessful()) {
                    ReviewInfo info = task1.getResult();
                    Log.d("hgsdk", "request review flow task success launch ui .");
                    Task<Void> voidTask = manager.launchReviewFlow(activity, info);
                    voidTask.addOnCompleteListener(task2 -> Log.d("hgsdk", "request review flow t launch ui end task2 ."));
                } else {
                    Log.d("hgsdk", "request review flow error.");
                }
            };
            manager.requestReviewFlow().addOnCompleteListener(completeListener);
        } catch (Throwable e) {
            Log.d("hgsdk", e.toString());
        }
    }

    /**
     * open google play market
     * If the other problems exist, can’t redirect to google play market,we
     * <p>
     * need to use \"Google Review SDK API\" to help the users give our APP a five star review.
     */
    public static void reviewWithOpenGooglePlayStore(Activity activity) {
        try {
            // Without the Play Store app, or on any exception while starting it, this falls back
            // to reviewWithBrowser, which runs the in-app review flow.
            boolean isGooglePlayAppExists = checkAppInstalled(activity, "com.android.vending");
            if (!isGooglePlayAppExists) {
                Log.d("hgsdk", "google play store app not exists .");
                reviewWithBrowser(activity);
            } else {
                Log.d("hgsdk", "google play store app not exists .");
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.android.vending");
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            reviewWithBrowser(activity);
        }
    }

    /*
     * fallback when the google play app can't be opened: use the in-app review flow.
     * */
    private static void reviewWithBrowser(final Activity activity) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            OnCompleteListener<ReviewInfo> completeListener = task1 -> {
                Log.d("hgsdk", "request review flow complete .");
                if (task1.isSuccessful()) {
                    ReviewInfo info = task1.getResult();
                    Log.d("hgsdk", "request review flow task success launch ui .");
                    Task<Void> voidTask = manager.launchReviewFlow(activity, info);
                    voidTask.addOnCompleteListener(task2 -> Log.d("hgsdk", "request review flow t launch ui end task2 ."));
                } else {
                    Log.d("hgsdk", "request review flow error.");
                }
            };
            manager.requestReviewFlow().addOnCompleteListener(completeListener);
        } catch (Throwable e) {
            Log.d("hgsdk", "request review frequest review flow complete .error:" + e.toString());
        }
    }

    public static void handleAgeSignalData(Context context, AgeSignalsResult ageSignalsResult, OnResultListener callback) {
        Log.d("hgsdk", "ThirdGoogleUtil handleAgeSignalData ");
        Integer userStatus = null;
        // A null result, including the one ageSignal passes after a failure, reports userStatus
        // "0" and leaves every other field empty.
        if (ageSignalsResult == null) {
            Log.d("hgsdk", "ThirdGoogleUtil handleAgeSignalData ageSignalsResult is null.");
            DataAnalyzeUtils.googleAgeSignalTrack(context, "ageSignalResult is null", "", "", "", "");
            callback.onResult(create("", "", "", "0", ""));
            return;
        }
        userStatus = ageSignalsResult.userStatus();
        if (userStatus == null) {
            Log.d("hgsdk", "ThirdGoogleUtil handleAgeSignalData userStatus is null.");
            DataAnalyzeUtils.googleAgeSignalTrack(context, "userStatus is null", "", "", "", "");
            callback.onResult(create("", "", "", "0", ""));
            return;
        }
        Integer ageLower = ageSignalsResult.ageLower();
        Integer ageUpper = ageSignalsResult.ageUpper();
        Date recentDate = ageSignalsResult.mostRecentApprovalDate();
        String installId = ageSignalsResult.installId();
        if (TextUtils.isEmpty(installId)) {
            installId = "";
        }
        String mostRecentApprovalDate = "";

        if (recentDate != null) {
            // The date is sent as milliseconds since the epoch. It is empty when Play gives no
            // approval date.
            mostRecentApprovalDate = String.valueOf(recentDate.getTime());
        }

        String userStatusStr = String.valueOf(userStatus);
        // String.valueOf on a null Integer gives the text "null", so a missing age bound is passed
        // on as "null", not as "".
        String ageLowerStr = String.valueOf(ageLower);
        String ageUpperStr = String.valueOf(ageUpper);
        // The callback runs before the success is tracked.
        callback.onResult(create(ageLowerStr, ageUpperStr, installId, userStatusStr, mostRecentApprovalDate));

        DataAnalyzeUtils.googleAgeSignalTrack(context, "success", ageLowerStr, ageUpperStr, installId, userStatusStr);
    }

    private static Intent create(String ageLower, String ageUpper, String installId, String userStatus, String mostRecentApprovalDate) {
        Log.d("hgsdk", "ageLower:" + ageLower);
        Log.d("hgsdk", "ageUpper:" + ageUpper);
        Log.d("hgsdk", "installId:" + installId);
        Log.d("hgsdk", "userStatus:" + userStatus);
        Log.d("hgsdk", "mostRecentApprovalDate:" + mostRecentApprovalDate);

        Intent intent = new Intent();
        intent.putExtra("ageLower", ageLower);
        intent.putExtra("ageUpper", ageUpper);
        intent.putExtra("installId", installId);
        intent.putExtra("userStatus", userStatus);
        intent.putExtra("mostRecentApprovalDate", mostRecentApprovalDate);
        return intent;
    }

    /**
     * Both success and failure end in handleAgeSignalData, so a completed check calls the callback
     * once. A throw while setting up is only logged, and the callback is not called.
     */
    public static void ageSignal(Context context, OnResultListener callback) {
        Log.d("hgsdk", "ageSignal execute ....");
        try {
            AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(
                    context.getApplicationContext());
            ageSignalsManager
                    .checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(
                            result -> {
                                Log.d("hgsdk", "ageSignal execute success ....");
                                handleAgeSignalData(context, result, callback);
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.d("hgsdk", "ageSignal execute fail ...." + e.toString());
                                    DataAnalyzeUtils.googleAgeSignalTrack(context, e.toString(), "", "", "", "");
                                    // A failure is tracked twice: once here with the exception
                                    // text, and again in handleAgeSignalData as a null result.
                                    handleAgeSignalData(context, null, callback);
                                }
                            });
        } catch (Throwable e) {
            Log.d("hgsdk", "age signal error:" + e.toString());
        }
    }

    public static void getBillingConfigAsync() {
        Log.d("hgsdk", "getBillingConfigAsync ...");
        try {
            // billingClient must exist and be connected. Callers reach this only after setup
            // returned OK or the client was already ready. Any throw, such as from a null client,
            // is caught and only logged.
            billingClient.getBillingConfigAsync(
                    GetBillingConfigParams.newBuilder().build(),
                    new BillingConfigResponseListener() {
                        @Override
                        public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                                String countryCode = billingConfig.getCountryCode();
                                Log.d("hgsdk", "get billing config success .User country code: " + countryCode);
                                // This is overwritten on every successful fetch and left unchanged
                                // on failure.
                                userBillingCountryCode = countryCode;
                            } else {
                                Log.e("hgsdk", "Failed to get billing config: " + billingResult.getDebugMessage());
                            }
                        }
                    });
        } catch (Throwable e) {
            Log.d("hgsdk", "getBillingConfigAsync error:" + e.toString());
        }
    }

    private static boolean checkAppInstalled(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flag 0 asks for no extra package details. A missing package throws
            // NameNotFoundException and ends as false.
            if (packageManager.getPackageInfo(pkgName, 0) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
