/*
 * Implements Aptoide in-app payment for the SDK's channel abstraction. init reads the public key
 * from the config map. pay lazily creates one BillingClient, connects it if needed, starts a
 * reconciliation of earlier purchases, then queries the order's SKU and launches the billing flow.
 * The purchase result comes back through the PurchasesUpdatedListener registered when the client
 * is created; it is handed to ThirdAptoideUtil.notifyOrder for server verification and
 * consumption, and ends in paySucceed or payFailed. The client and the current order are fields
 * shared across pay calls, and every listener callback is delivered through
 * CommonUtils.runOnMainThread.
 */
package com.ralsatec.global.third.aptoide;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.flatten.hierarchy.billing.BillingClient;
import com.flatten.hierarchy.billing.BillingFlowParams;
import com.flatten.hierarchy.billing.Purchase;
import com.flatten.hierarchy.billing.PurchasesUpdatedListener;
import com.flatten.hierarchy.billing.ResponseCode;
import com.flatten.hierarchy.billing.SkuDetails;
import com.flatten.hierarchy.billing.SkuDetailsParams;
import com.flatten.hierarchy.factory.BillingClientFactory;
import com.flatten.hierarchy.listeners.BillingClientStateListener;
import com.flatten.hierarchy.listeners.SkuDetailsResponseListener;
import com.flatten.hierarchy.types.SkuType;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Aptoide第三方支付接入实现
 */
public class ThirdAptoide extends BaseThird {

    private static final String TAG = "hgsdk.ThirdAptoide";

    /**
     * Null until the first pay, which creates it; later pay calls reuse it, and onDestroy checks
     * it for null before closing.
     */
    private BillingClient billingClient;
    private static final int PAY_TYPE_IN_APP = 0;
    /**
     * Value of OrderResult.getSubscribe() that selects the subs SKU type; any other value queries
     * inapp.
     */
    private static final int PAY_TYPE_SUBS = 1;
    /**
     * onPurchasesUpdatedResult reads this field rather than the order it was created with, so
     * results are paired with the order of the latest pay call.
     */
    private OrderResult mOrderResult;
    /**
     * Passed to BillingClientFactory.create only when the client is first built, so init has to
     * run before the first pay to have any effect.
     */
    private String base64EncodedPublicKey;

    public ThirdAptoide(Activity activity) {
        super(activity);
    }

    @Override
    public void init(Map<String, Object> map) {
        Logger.d(TAG, "init");
        // A null map leaves the key unchanged; a missing or empty key is only logged and does not
        // stop later payment.
        if (map != null) {
            base64EncodedPublicKey = (String) map.get("APTOIDE_PUBLIC_KEY");
            if (TextUtils.isEmpty(base64EncodedPublicKey)) {
                Logger.e("未配置[" + "APTOIDE_PUBLIC_KEY" + "]");
            }
        }
    }

    @Override
    public boolean isSessionValid() {
        // Always false, and login below does nothing, so this channel only handles payment.
        return false;
    }

    @Override
    public void login(OnLoginListener loginListener) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "aptoide destroy");
        // endConnection is called only for a client that reports ready; a client that is not ready
        // is left as is.
        if (billingClient != null && billingClient.isReady()) {
            Logger.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * 创建 Aptoide 支付
     * @param orderResult
     * @param payListener
     */
    @Override
    public void pay(OrderResult orderResult, final OnPayListener payListener) {
        // The try only covers the synchronous setup here; an exception there is reported through
        // payFailed, while errors inside later callbacks are outside it.
        try {
            Logger.d(TAG, "pay");
            if (orderResult == null) {
                payFailed(payListener, "orderResult is null");
                return;
            }

            Logger.d(TAG, "goodsId: " + orderResult.getGoodsId());

            // Stored before any asynchronous step because the purchase callback reads the order
            // from this field.
            mOrderResult = orderResult;

            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                    onPurchasesUpdatedResult(responseCode, purchases, payListener);
                }
            };

            // The listener built above is attached only when the client is created here; on later
            // calls the existing client keeps the listener from the first call.
            if (billingClient == null) {
                billingClient = BillingClientFactory.create(mActivity.getApplicationContext(), base64EncodedPublicKey, purchasesUpdatedListener);
            }

            // A client that is not ready connects first and continues inside
            // onBillingSetupFinished; a ready client goes straight to reconciliation and the SKU
            // query.
            if (!billingClient.isReady()) {
                // One-element array so the anonymous listener can write it; it records that setup
                // finished so a disconnect reported afterwards does not also fail the payment.
                final boolean [] isConnection = {false};
                Logger.d(TAG, "BillingClient: Start connection...");
                DataAnalyzeUtils.startBillingConnection(mActivity, "Aptoide", orderResult.getHgOrderNum(), orderResult.getGoodsId());
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        // Set before the response code is checked, so even a failed setup
                        // suppresses the delayed disconnect failure; payFailed is already called
                        // for that case.
                        isConnection[0] = true;
                        Logger.d(TAG, "onBillingSetupFinished responseCode: " + responseCode);
                        DataAnalyzeUtils.startBillingConnectionFinish(mActivity, "Aptoide", orderResult.getHgOrderNum(), orderResult.getGoodsId(), responseCode);
                        if (responseCode != ResponseCode.OK.getCode()) {
                            payFailed(payListener, "onBillingSetupFinished responseCode: " + responseCode);
                            return;
                        }
                        // checkPurchases starts its own thread, so reconciling earlier purchases
                        // runs alongside the SKU query rather than before it.
                        ThirdAptoideUtil.checkPurchases(mActivity, billingClient, "onBillingSetupFinished");
                        querySkuDetailsAsync(billingClient, orderResult, payListener);
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        Logger.d(TAG, "onBillingServiceDisconnected");
                        DataAnalyzeUtils.startBillingConnectionError(mActivity, "Aptoide", orderResult.getHgOrderNum(), orderResult.getGoodsId());
                        // Waits 3000 ms before deciding: if setup finished within that time, for
                        // example at 1 s after the disconnect, only a log is written; otherwise
                        // the payment fails.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isConnection[0]) {
                                    payFailed(payListener, "onBillingServiceDisconnected");
                                } else {
                                    Logger.d(TAG, "onBillingServiceDisconnected...but...onBillingSetupFinished");
                                }
                            }
                        }, 3000);
                    }
                });
            } else {
                Logger.d(TAG, "BillingClient..is...ready...Pay...directly");
                // Same reconciliation as after a fresh connection, with the same refer tag in the
                // logs.
                ThirdAptoideUtil.checkPurchases(mActivity, billingClient, "onBillingSetupFinished");
                querySkuDetailsAsync(billingClient, orderResult, payListener);
            }

        } catch (Throwable throwable) {
            payFailed(payListener, throwable.getMessage());
            Logger.d(TAG, "pay...ex:" + throwable.getMessage());
        }
    }

    /**
     * 完成支付流程，从SDK支付更新内购成功
     *
     * @param responseCode
     * @param purchases
     * @param payListener
     */
    private void onPurchasesUpdatedResult(int responseCode, List<Purchase> purchases, OnPayListener payListener) {
        Logger.d(TAG, "onPurchasesUpdatedResult responseCode: " + responseCode);
        // Every non-OK code is reported as a failure; its name is found by using the code as an
        // index into ResponseCode.values().
        if (responseCode != ResponseCode.OK.getCode()) {
            payFailed(payListener, "launchBillingFlow error responseCode: " + responseCode + ",msg: " + ResponseCode.values()[responseCode].name());
            return;
        }
        if (purchases == null || purchases.isEmpty()) {
            payFailed(payListener, "launchBillingFlow error purchases is null");
            return;
        }
        // Each purchase is verified on its own, so a list with several purchases can produce
        // several callbacks to the same payListener.
        for (final Purchase purchase : purchases) {
            Logger.d(TAG, "onPurchasesUpdatedResult...processPurchases...purchase: " + purchase);
            ThirdAptoideUtil.notifyOrder(mActivity, billingClient, purchase, mOrderResult, payListener, new IResultListener() {
                @Override
                public void onRet(String ret) {
                    // Only the exact string "success" from notifyOrder means verified and
                    // consumed; any other string is passed on as the failure message.
                    if (ret.equals("success")) {
                        paySucceed(payListener, purchase, mOrderResult);
                    } else {
                        payFailed(payListener, ret);
                    }
                }
            }, "onPurchasesUpdatedResult");
        }
    }

    /**
     * 向Aptoide查询商品信息
     */
    private void querySkuDetailsAsync(final BillingClient billingClient, final OrderResult orderResult, final OnPayListener payListener) {
        // The query always asks for a single SKU, the order's goodsId.
        List<String> skuList = new ArrayList<>();
        skuList.add(orderResult.getGoodsId());
        Logger.d(TAG, "querySkuDetailsAsync");
        String skuType = SkuType.inapp.toString();
        // A subscribe value of 1 selects subs; 0 or any other number, e.g. 2, keeps inapp.
        if (orderResult.getSubscribe() == PAY_TYPE_SUBS) {
            skuType = SkuType.subs.toString();
        }
        // Final copy so the anonymous listener can pass the chosen type on to the billing flow.
        final String finalSkuType = skuType;
        SkuDetailsParams skuDetailsParams = new SkuDetailsParams();
        skuDetailsParams.setSkuType(skuType);
        skuDetailsParams.setSkuList(skuList);
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                Logger.d(TAG, "onSkuDetailsResponse responseCode: " + responseCode);
                if (responseCode != ResponseCode.OK.getCode()) {
                    payFailed(payListener, "onSkuDetailsResponse responseCode: " + responseCode);
                    return;
                }
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    payFailed(payListener, "onSkuDetailsResponse skuDetailsList is null");
                    return;
                }
                // Each returned entry launches a billing flow with the SKU id reported by Aptoide,
                // so more than one entry would start more than one flow.
                for (SkuDetails skuDetails : skuDetailsList) {
                    Logger.d(TAG, "skuDetails: " + skuDetails);
                    startLaunchBillingFlow(billingClient, finalSkuType, skuDetails.getSku(), orderResult.getHgOrderNum(), payListener);
                }
            }
        });
    }

    /**
     * 创建 Aptoide 支付订单
     *
     * @param skuType
     * @param sku
     * @param developerPayload
     */
    private void startLaunchBillingFlow(final BillingClient billingClient, String skuType, String sku, String developerPayload, OnPayListener payListener) {
        // Readiness is checked again here because this runs inside the SKU query callback, later
        // than the check in pay.
        if (!billingClient.isReady()) {
            Logger.d(TAG, "Billing service is not ready yet to make purchases.");
            payFailed(payListener, "Billing service is not ready yet to make purchases.");
            return;
        }
        Logger.d(TAG, "Launching Billing flow.");
        // The SDK order number goes in as the developer payload; the outcome of the flow is
        // delivered to the PurchasesUpdatedListener, and the return code below is only logged.
        final BillingFlowParams mIntentParams = new BillingFlowParams(sku, skuType, null, developerPayload, "BDS");
        // 在子线程中发起支付流程
        new Thread(() -> Logger.d(TAG, "launchBillingFlow responseCode: " + billingClient.launchBillingFlow(mActivity, mIntentParams))
        ).start();
    }

    /**
     * 支付成功
     *
     * @param payListener 支付监听
     */
    private void paySucceed(final OnPayListener payListener, final Purchase purchase, final OrderResult orderResult) {
        // Status 0 and the purchase fields are set only for a non-null purchase; amount, order
        // number and currency come from the order passed in, which is the mOrderResult field.
        final PayResult result = new PayResult();
        if (purchase != null) {
            result.setStatus(0)
                    .setOrderId(purchase.getOrderId())
                    .setSignature(null)
                    .setData(purchase.getOriginalJson());
        }
        if (orderResult != null) {
            result.setAmount(orderResult.getAmount())
                    .setHgOrderNum(orderResult.getHgOrderNum())
                    .setCurrency(orderResult.getCurrency());
        }

        // The listener null check runs inside the main-thread runnable, so a null listener
        // silently drops the result.
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (payListener != null) {
                payListener.onPaySucceed(getChannel(), result);
            }
        });
    }

    /**
     * 支付取消
     *
     * @param payListener 支付监听
     */
    private void payCanceled(final OnPayListener payListener, final String message) {
        // The message is not passed on; the listener only learns the channel.
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (payListener != null) {
                payListener.onPayCancel(getChannel());
            }
        });
    }

    /**
     * 支付失败
     *
     * @param payListener 支付监听
     */
    private void payFailed(final OnPayListener payListener, final String message) {
        // message can be null, for example when pay catches a Throwable that has no message.
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (payListener != null) {
                payListener.onPayFailed(getChannel(), message);
            }
        });
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.APTOIDE_PAY;
    }

}
