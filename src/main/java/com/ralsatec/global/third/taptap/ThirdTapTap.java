/*
 * Runs a payment through the TapTap SDK for the TAPTAP_PAY channel. pay checks that init stored a
 * client id and token, then builds a TapPayment. It starts a separate sweep of unfinished
 * purchases and looks up the single product named by the order. It then launches billing with the
 * order number attached, and on a purchased result verifies the receipt before it reports success.
 * Every outcome reaches the OnPayListener on the main thread through payCanceled, payFailed or
 * paySucceed. getTapPayment initialises the SDK once and is shared with ThirdTapTapUtil.
 */
package com.ralsatec.global.third.taptap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.taptap.payment.api.BillingFlowParams;
import com.taptap.payment.api.FinishPurchaseResponseListener;
import com.taptap.payment.api.ProductDetailsResponseListener;
import com.taptap.payment.api.PurchaseUpdatedListener;
import com.taptap.payment.api.PurchasesResponseListener;
import com.taptap.payment.api.QueryProductDetailsParams;
import com.taptap.payment.api.TapPayment;
import com.taptap.payment.api.bean.ProductDetails;
import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResponseCode;
import com.taptap.payment.api.bean.TapPaymentResult;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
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
 * Login does nothing here, and isSessionValid always returns false; this class handles only the
 * payment flow.
 */
public class ThirdTapTap extends BaseThird {
    private static final String TAG = ("hgsdk." + ThirdTapTap.class.getSimpleName());
    public static final int ZERO = 0;
    private static final boolean CONSUME_BY_SERVER = true;

    /**
     * Both are set by init, and pay stops with a failure while either one is empty.
     */
    private String clientId;
    private String clientToken;

    // 是否初始化taptap sdk
    private static boolean sInitdTapTapSdk = false;

    public ThirdTapTap(Activity context) {
        super(context);
    }

    public static TapPayment getTapPayment(Context context, String clientId, String clientToken) {
        if (!sInitdTapTapSdk) {
            // Only the client id and token come from the caller; every other option is a fixed
            // literal.
            TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, 1, "", null, false, false, null, null, false);
            TapTapSdk.init(context, options);
            sInitdTapTapSdk = true;
        }
        // A new TapPayment is built on every call; none is cached.
        return TapPayment.newBuilder(context)
                .setClientId(clientId)
                .setClientToken(clientToken)
                .build();
    }

    /**
     * Reports the purchase as finished; the purchase is consumed by the server.
     */
    public static void consumePurchase(TapPayment taPayment, Purchase purchase, FinishPurchaseResponseListener listener) {
        Logger.d(TAG, "consumePurchase");
        // Completes at once on the calling thread: the listener gets an OK result and the same
        // purchase back, with no request made through the TapPayment.
        listener.onFinishPurchaseResponse(new TapPaymentResult(TapPaymentResponseCode.OK), purchase);
    }

    /**
     * 拉起支付
     */
    private TapPaymentResult launchBillingFlow(Activity activity, TapPayment taPayment, final ProductDetails productDetails, String hgOrderNum, PurchaseUpdatedListener purchaseUpdatedListener) {
        Logger.d(TAG, "launchBillingFlow");
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParams(productDetailsParams)
                .setObfuscatedAccountId(hgOrderNum).build();
        // pay does not read this return value; the outcome of the purchase arrives through
        // purchaseUpdatedListener.
        TapPaymentResult result = taPayment.launchBillingFlow(activity, billingFlowParams, purchaseUpdatedListener);
        return result;
    }

    /**
     *
     * @param listener 查询的监听装置
     */
    public static void queryUnfinishedPurchaseAsync(TapPayment taPayment, PurchasesResponseListener listener){
        Logger.d(TAG, "queryUnfinishedPurchaseAsync");
        taPayment.queryUnfinishedPurchaseAsync(listener);
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.TAPTAP_PAY;
    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public void init(Map<String, Object> params) {
        // With null params, or when the client id is missing, both fields stay unset, because the
        // method returns before the token is read. pay then fails with "clientId or clientToken is
        // empty".
        if (params != null){

            clientId = (String) params.get("TAPTAP_CLIENT_ID");
            if (TextUtils.isEmpty(clientId)) {
                Logger.e("未配置[TAPTAP_CLIENT_ID]");
                return;
            }

            clientToken = (String) params.get("TAPTAP_CLIENT_TOKEN");
            // An empty token is only logged here; pay still rejects it later.
            if (TextUtils.isEmpty(clientToken))
                Logger.e("未配置[TAPTAP_CLIENT_TOKEN]");
        }
    }

    @Override
    public void login(OnLoginListener loginListener) {
    }

    private void payCanceled(OnPayListener payListener) {
        Logger.d(TAG, "payCanceled");
        // All three result helpers post to the main thread through mActivity and check for a null
        // listener there, so a null listener is allowed.
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (payListener != null)
                payListener.onPayCancel(getChannel());
        });
    }

    private void payFailed(OnPayListener payListener, String msg) {
        Logger.d(TAG, "payFailed: " + msg);
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (payListener != null)
                payListener.onPayFailed(getChannel(), msg);
        });
    }

    private void paySucceed(OnPayListener payListener, PayResult payResult) {
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (payListener != null)
                payListener.onPaySucceed(getChannel(), payResult);
        });
    }

    /**
     * 支付
     */
    @Override
    public void pay(OrderResult orderResult, OnPayListener payListener) {
        try {
            Logger.d("ThirdTapTap pay");
            // Fails before any SDK call, so getTapPayment never initialises the SDK with empty
            // credentials.
            if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientToken)) {
                payFailed(payListener, "clientId or clientToken is empty");
                return;
            }

            TapPayment taPayment = getTapPayment(mActivity, clientId, clientToken);
            // 先处理未完成的订单
            ThirdTapTapUtil.queryPurchasesAsync(mActivity);

            // The product lookup must succeed before billing can start. A null result, a non-OK
            // code or an empty list each ends in payFailed with its own message.
            queryProductDetailsAsync(taPayment, orderResult, new  ProductDetailsResponseListener (){
                @Override
                public void onProductDetailsResponse(TapPaymentResult result, List<ProductDetails> productDetails, List<String> errorProductIds) {
                    if (result == null) {
                        payFailed(payListener, "queryProductDetails Error, TapPaymentResult is null");
                        return;
                    }
                    Logger.d(TAG, "onProductDetailsResponse: result = " + result);
                    if(result.getResponseCode() != TapPaymentResponseCode.OK){
                        payFailed(payListener, "queryProductDetails Error, " + result.toString());
                        return;
                    }
                    if(productDetails == null || productDetails.isEmpty()){
                        payFailed(payListener, "queryProductDetails Error, productDetails is empty");
                        return;
                    }
                    // Only the first product is used; the query above asks for the order's one
                    // goods id.
                    launchBillingFlow(mActivity, taPayment, productDetails.get(0), orderResult.getHgOrderNum(), new PurchaseUpdatedListener() {
                        @Override
                        public void onPurchaseUpdated(TapPaymentResult result, Purchase purchase) {
                            if (result == null) {
                                payFailed(payListener, "launchBillingFlow Error, TapPaymentResult is null");
                                return;
                            }
                            Logger.d(TAG, "onPurchaseUpdated: result = " + result);
                            // An OK result goes on to verification, USER_CANCELED becomes a
                            // cancel, and any other code is reported as a failure with the
                            // result's text.
                            if (result.getResponseCode() == TapPaymentResponseCode.OK){
                                verifyThenConsume(mActivity, taPayment, orderResult, purchase, payListener);
                            }
                            else if(result.getResponseCode() == TapPaymentResponseCode.USER_CANCELED){
                                payCanceled(payListener);
                            }
                            else{
                                payFailed(payListener,result.toString());
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown while starting the payment is reported as a failure with its
            // message, which may be null.
            payFailed(payListener,e.getMessage());
        }
    }

    /**
     * 查询可售卖商品
     * @param listener 查询的监听装置
     */
    public void queryProductDetailsAsync(final TapPayment taPayment, final OrderResult orderResult, ProductDetailsResponseListener listener){
        Logger.d(TAG, "queryProductDetailsAsync");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String goodsId = orderResult.getGoodsId();
        String productType = "inapp";
        // A subscribe value of 1 selects "subs"; any other value keeps "inapp".
        if(orderResult.getSubscribe() == 1){
            Logger.d(TAG, "queryProductDetailsAsync, taptap not support ProductType.SUBS");
            productType = "subs";
        }

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(goodsId)
                .setProductType(productType)
                .build());

        taPayment.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build(),
                listener
        );
    }

    /**
     * A null purchase, or a state other than 1, fails at once without any verification.
     */
    public void verifyThenConsume(final Context context, final TapPayment taPayment, final OrderResult orderResult, final Purchase purchase, final OnPayListener payListener) {
        // purchase state 1: purchased
        if (purchase != null && purchase.getPurchaseState() == 1) {
            // 原始的订单详情
            final String originalJson = purchase.toString();
            // 验证订单
            ThirdTapTapUtil.handleNotifyOrder(context, purchase, new IResultListener() {
                @Override
                public void onRet(String result) {
                    // On "success", analytics gets status "1", then the purchase is finished and
                    // success is reported. On any other reply, analytics gets "0" with the
                    // verifier's reply and the payment fails.
                    if (result.equals("success")) {
                        DataAnalyzeUtils.getTicketFromServer(context, orderResult, null, purchase.getOrderId(),originalJson, getChannel().getTag(), "1", "success");
                        // 消耗掉
                        consumePurchase(taPayment, purchase, new FinishPurchaseResponseListener() {
                            @Override
                            public void onFinishPurchaseResponse(TapPaymentResult result, Purchase purchase) {
                                if (result == null) {
                                    payFailed(payListener, "consumePurchase Error, TapPaymentResult is null");
                                    return;
                                }
                                Logger.d(TAG, "onFinishPurchaseResponse: result = " + result);
                                // The status and order id come from the purchase, the amount,
                                // order number and currency come from the order, and the signature
                                // is always null.
                                PayResult payResult = new PayResult();
                                payResult.setStatus(purchase.getPurchaseState())
                                        .setOrderId(purchase.getOrderId())
                                        .setSignature(null)
                                        .setData(originalJson)
                                        .setAmount(orderResult.getAmount())
                                        .setHgOrderNum(orderResult.getHgOrderNum())
                                        .setCurrency(orderResult.getCurrency());
                                paySucceed(payListener, payResult);
                            }
                        });
                    } else {
                        DataAnalyzeUtils.getTicketFromServer(context, orderResult, null, purchase.getOrderId(),originalJson, getChannel().getTag(), "0", result);
                        payFailed(payListener, "verify receipt fail");
                    }
                }
            });
        }else{
            payFailed(payListener, "Purchase State is not purchased.");
        }
    }
}
