/*
 * Runs a RuStore in-app purchase for a server-created order and reports the outcome through an
 * OnPayListener. init stores the RuStore application id from the config map, and pay refuses to
 * start without it. pay chains asynchronous tasks: it checks purchase availability, loads the
 * product, then starts the purchase. On a successful payment, verifyThenConsume has the server
 * check the order before the purchase is confirmed with RuStore. Each outcome is routed through
 * payFailed, paySucceed or payCanceled, which post to the main thread. The static helpers let
 * other callers confirm, delete or list purchases with a client they already hold.
 */
package com.ralsatec.global.third.rustore;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.usecase.PurchasesUseCase;
import ru.rustore.sdk.billingclient.utils.pub.RuStoreBillingClientExtKt;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

public class ThirdRuStore extends BaseThird {
    private static final String TAG = "hgsdk.plugin." + ThirdRuStore.class.getSimpleName();
    private static final boolean CONSUME_BY_SERVER = true;
    public static final int DEFAULT_CODE = 0;
    /**
     * Set only by init. pay fails at once while this is null or empty, so init must run before the
     * first payment.
     */
    private String applicationId;

    public ThirdRuStore(Activity activity) {
        super(activity);
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.RUSTORE_PAY;
    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public void login(OnLoginListener onLoginListener) {

    }

    @Override
    public void init(Map<String, Object> args) {
        // A null map leaves applicationId unchanged. A missing or empty key only logs an error
        // here, and the problem then shows up as a failure in pay.
        if (args!=null) {
            applicationId = (String)args.get("RUSTORE_APPLICATION_ID");
            if (TextUtils.isEmpty(applicationId)) {
                Logger.e("未配置[RUSTORE_APPLICATION_ID]");
            }
        }
    }

    @Override
    public void pay(OrderResult orderResult, OnPayListener onPayListener) {
        try {
            Logger.d("ThirdRuStore pay");
            if(TextUtils.isEmpty(applicationId)) {
                payFailed(onPayListener, "applicationId is empty");
                return;
            }
            Log.d(TAG, "goodsId: "+orderResult.getGoodsId());
            // Reuse the client ThirdRuStoreUtil already holds, and install a new one with the
            // application id only when it returns null.
            RuStoreBillingClient billingClient = ThirdRuStoreUtil.getRuStoreBillingClient(mActivity);
            if (billingClient == null) {
                billingClient = ThirdRuStoreUtil.install(mActivity,applicationId);
            }
            // An effectively final copy is required because the lambdas below capture the client.
            RuStoreBillingClient finalBillingClient = billingClient;
            String orderId = orderResult.getHgOrderNum();
            Log.d(TAG, "RuStore checkPurchasesAvailability start.");
            // Reports the availability check to DataAnalyzeUtils with the SDK order number and
            // goods id, before the asynchronous RuStore check starts.
            DataAnalyzeUtils.checkPurchasesAvailability(mActivity, "rustore", orderId, orderResult.getGoodsId());
            // Each stage runs inside the success callback of the stage before it: availability,
            // then product lookup, then purchase, then server verification. A failed task or a
            // negative result at any stage ends the flow through payFailed.
            RuStoreBillingClientExtKt.checkPurchasesAvailability(RuStoreBillingClient.Companion,mActivity).addOnSuccessListener(result ->{
                if(result instanceof FeatureAvailabilityResult.Available) {
                    Log.d(TAG, "RuStore checkPurchasesAvailability success.");
                    // Started before the product lookup; its result does not gate the steps below.
                    ThirdRuStoreUtil.queryPurchasesAsync(mActivity, finalBillingClient, false);
                    Log.d(TAG, "RuStore getProducts start.");
                    // Requests exactly one product id, the order's goods id. An empty or null list
                    // fails the payment, and otherwise only the first product returned is bought.
                    finalBillingClient.getProducts().getProducts(Collections.singletonList(orderResult.getGoodsId())).addOnSuccessListener(products -> {
                        if( products == null || products.isEmpty()) {
                            payFailed(onPayListener, "Products is empty");
                            return;
                        }
                        Log.d(TAG, "RuStore getProducts success.");
                        Log.d(TAG, "RuStore purchaseProduct start.");
                        // Quantity is 1, and the SDK order number is passed as both the second and
                        // fourth arguments, which ties the RuStore purchase to this order.
                        finalBillingClient.getPurchases().purchaseProduct(products.get(0).getProductId(),orderId,1,orderId).addOnSuccessListener(paymentResult->{
                            if(paymentResult instanceof PaymentResult.Success) {
                                Log.d(TAG, "RuStore purchaseProduct success.");
                                verifyThenConsume(mActivity,finalBillingClient, orderResult, paymentResult, onPayListener);
                            }else if(paymentResult instanceof PaymentResult.Failure) {
                                Log.d(TAG, "RuStore purchaseProduct Failure:"+paymentResult.toString());
                                payFailed(onPayListener, paymentResult.toString());
                            }else if(paymentResult instanceof PaymentResult.Cancelled){
                                Log.d(TAG, "RuStore purchaseProduct cancelled.");
                                payCanceled(onPayListener);
                            }else{
                                // Any PaymentResult that is not Success, Failure or Cancelled is
                                // reported as a failure and not silently dropped.
                                Log.d(TAG, "RuStore purchaseProduct Error..InvalidPaymentState.");
                                payFailed(onPayListener, "purchaseProduct Error..InvalidPaymentState");
                            }
                        }).addOnFailureListener(error -> {
                            Log.d(TAG, "RuStore purchaseProduct Failure:"+error.getMessage());
                            error.printStackTrace();
                            payFailed(onPayListener, "purchaseProduct Error, "+error.getMessage());
                        });
                    }).addOnFailureListener(error->{
                        Log.d(TAG, "RuStore getProducts Failure:"+error.getMessage());
                        error.printStackTrace();
                        payFailed(onPayListener, "getProducts error, "+error.getMessage());
                    });
                }else{
                    // Any result that is not Available is cast to Unavailable, and its cause
                    // message goes into the failure text.
                    RuntimeException cause = ((FeatureAvailabilityResult.Unavailable)result).getCause();
                    Log.d(TAG, "RuStore checkPurchasesAvailability error, "+cause.getMessage());
                    payFailed(onPayListener, "RuStore checkPurchasesAvailability error, "+cause.getMessage());
                }
            }).addOnFailureListener(error -> {
                Log.d(TAG, "RuStore checkPurchasesAvailability failed:"+error.getMessage());
                payFailed(onPayListener, "RuStore checkPurchasesAvailability failed:"+error.getMessage());
            });
        } catch (Exception e) {
            e.printStackTrace();
            payFailed(onPayListener, e.getMessage());
        }
    }

    /**
     * Sends the successful payment's fields to the server through
     * ThirdRuStoreUtil.handleNotifyOrder. The purchase is confirmed with RuStore only when the
     * server's status is "success". paymentResult must be a PaymentResult.Success, since every
     * field read casts it to that type.
     */
    public void verifyThenConsume(Context ctx, RuStoreBillingClient billingClient, OrderResult orderResult, PaymentResult paymentResult, OnPayListener onPayListener) {
        Log.d(TAG, "RuStore verifyThenConsume");
        // Collects the success result's identifiers under fixed key names as the payload of the
        // server notification.
        HashMap comment = new HashMap<>();
        String orderId = ((PaymentResult.Success)paymentResult).getOrderId();
        comment.put("orderId", orderId);
        comment.put("productId", ((PaymentResult.Success)paymentResult).getProductId());
        comment.put("purchaseId", ((PaymentResult.Success)paymentResult).getPurchaseId());
        comment.put("subscriptionToken", ((PaymentResult.Success)paymentResult).getSubscriptionToken());
        comment.put("invoiceId", ((PaymentResult.Success)paymentResult).getInvoiceId());
        ThirdRuStoreUtil.handleNotifyOrder(ctx, comment, orderId, status -> {
            // Any status other than "success" counts as a rejection, and the raw status is passed
            // into both the analytics report and the failure message.
            if (status.equals("success")) {
                DataAnalyzeUtils.getTicketFromServer(ctx, orderResult, null, orderId, orderId, getChannel().getTag(), "1", "success");
                // Confirmation happens only after the server accepts the order. If confirmation
                // then fails, the listener still gets a failure even though the server already
                // reported success.
                consumePurchase(billingClient, ((PaymentResult.Success)paymentResult).getPurchaseId(), unit->{
                    Log.d(TAG, "RuStore consumePurchase success");
                    PayResult payResult = new PayResult();
                    // Status 1 marks success. The RuStore order id fills both orderId and data,
                    // while amount, SDK order number and currency come from the original order.
                    payResult.setStatus(1)
                        .setOrderId(orderId)
                        .setSignature(null)
                        .setData(orderId)
                        .setAmount(orderResult.getAmount())
                        .setHgOrderNum(orderResult.getHgOrderNum())
                        .setCurrency(orderResult.getCurrency());
                    paySucceed(onPayListener, payResult);
                },error-> {
                    error.printStackTrace();
                    Log.d(TAG, "RuStore verify receipt error, "+error.getMessage());
                    payFailed(onPayListener, "consumePurchase error, "+error.getMessage());
                });
            } else {
                DataAnalyzeUtils.getTicketFromServer(ctx, orderResult, null, orderId, orderId, getChannel().getTag(), "0", status);
                payFailed(onPayListener, "verify receipt fail:" + status);
            }
        });
    }

    /**
     * Confirms the purchase with the given purchase id through confirmPurchase and attaches the
     * caller's two listeners directly to that task, so the caller decides what success and failure
     * do.
     */
    public static void consumePurchase(RuStoreBillingClient billingClient, String purchase, OnSuccessListener<Unit> onSuccessListener, OnFailureListener onFailureListener) {
        Log.d(TAG, "consumePurchase");
        PurchasesUseCase purchases = billingClient.getPurchases();
        purchases.confirmPurchase(purchase).addOnSuccessListener(onSuccessListener).addOnFailureListener(onFailureListener);
    }

    /**
     * Deletes the given purchase id. The outcome is only logged and never reported back to the
     * caller.
     */
    public static void deletePurchase(RuStoreBillingClient billingClient, String purchase) {
        PurchasesUseCase purchasesUseCase = billingClient.getPurchases();
        Log.d(TAG, "deletePurchase: "+purchase);
        purchasesUseCase.deletePurchase(purchase).addOnSuccessListener(result -> {
            String message = "deletePurchase Success calling deletePurchase";
            Logger.d(message);
        }).addOnFailureListener(error -> {
            String str = "deletePurchase Error calling deletePurchase cause: " + error;
            Logger.d(str);
        });
    }

    /**
     * The three result helpers post through CommonUtils.runOnMainThread so listeners are called
     * there whatever thread the RuStore task used. A null listener drops the result without
     * notice.
     */
    private void payFailed(OnPayListener onPayListener, String msg) {
        Log.d(TAG, "payFailed: " + msg);
        CommonUtils.runOnMainThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (onPayListener != null) {
                    onPayListener.onPayFailed(getChannel(), msg);
                }
            }
        });
    }

    private void paySucceed(OnPayListener onPayListener, PayResult data) {
        CommonUtils.runOnMainThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (onPayListener != null) {
                    onPayListener.onPaySucceed(getChannel(), data);
                }
            }
        });
    }

    private void payCanceled(OnPayListener onPayListener) {
        Log.d(TAG, "payCanceled");
        CommonUtils.runOnMainThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (onPayListener != null) {
                    onPayListener.onPayCancel(getChannel());
                }
            }
        });
    }


    /**
     * Lists the client's purchases and hands the list to onSuccess. A failure is only logged, so
     * onSuccess is not called on error.
     */
    public static void queryUnfinishedPurchaseAsync(RuStoreBillingClient billingClient, OnSuccessListener<List<Purchase>> onSuccess) {
        billingClient.getPurchases().getPurchases()
            .addOnSuccessListener(onSuccess)
            .addOnFailureListener(new OnFailureListener(){
                @Override
                public void onFailure(@NonNull Throwable throwable) {
                    Log.d(TAG, "queryUnfinishedPurchaseAsync..error.."+throwable);
                }
            });
    }
}
