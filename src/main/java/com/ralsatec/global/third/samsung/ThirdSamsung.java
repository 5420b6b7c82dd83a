/*
 * Runs the Samsung in-app purchase flow for one order and reports the outcome to an OnPayListener.
 * pay first runs ThirdSamsungUtil's purchase query, then looks up the product for the order's
 * goods id and pays for the first item returned. It passes the resulting purchase to
 * verifyThenConsume. That method verifies the receipt through ThirdSamsungUtil.handleNotifyOrder
 * and reports the result; consumable items are consumed before success is declared, while
 * non-consumables succeed straight after verification. Every failure path builds a message and
 * ends in payFailed, and all listener callbacks are posted to the main thread through the activity
 * held by the base class.
 */
package com.ralsatec.global.third.samsung;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.reflect.SamsungUtil;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * 三星SDK
 */
public class ThirdSamsung extends BaseThird {

    private static final String TAG = "Samsung-Pay";


    /**
     * 构造函数
     * @param activity 当前Activity
     */
    public ThirdSamsung(Activity activity){
        super(activity);
    }

    /**
     * 支付渠道
     *
     * @return
     */
    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.SAMSUNG_PAY;
    }

    /**
     * 初始化
     *
     * @param params 参数
     */
    @Override
    public void init(Map<String, Object> params) {
        // Only logs; the IapHelper is fetched per payment from ThirdSamsungUtil, so nothing is
        // prepared here.
        Logger.d(TAG,"init");
    }

    /**
     * 登录
     *
     * @param listener 回调监听
     */
    @Override
    public void login(final OnLoginListener listener) {

    }

    /**
     * 是否已经登录
     *
     * @return
     */
    @Override
    public boolean isSessionValid() {
        // Always false; login does nothing for this channel.
        return false;
    }

    /**
     * 支付
     */
    @Override
    public void pay(final OrderResult orderResult, final OnPayListener payListener){
        try {
            Logger.d(TAG,"pay");

            // A null order fails at once through the listener instead of throwing later inside the
            // SDK callbacks.
            if (null == orderResult) {
                payFailed(payListener, "orderResult is null");
                return;
            }

            Logger.d(TAG, "goodsId: " + orderResult.getGoodsId());

            // Runs before the product lookup, so its purchase query is started ahead of the new
            // payment.
            ThirdSamsungUtil.queryPurchasesAsync(mActivity);

            final IapHelper iapHelper = ThirdSamsungUtil.getIapHelper(mActivity);

            iapHelper.getProductsDetails(orderResult.getGoodsId(), new OnGetProductsDetailsListener() {
                @Override
                public void onGetProducts(ErrorVo _errorVO, ArrayList<ProductVo> _productList) {

                    // Called as soon as any reply arrives, before its error code is checked.
                    SamsungUtil.saveSamsungEnableStatus(mActivity);

                    String resultMsg = "";

                    Logger.d(TAG, "onGetProducts is invoked");
                    if (null != _errorVO) {
                        // Error code 0 is the success case; any other code becomes a failure
                        // message carrying the code, error string and details string.
                        if (0 == _errorVO.getErrorCode()) {
                            if (null != _productList && !_productList.isEmpty()) {
                                // Only the first product's item id is used, so the lookup by goods
                                // id is expected to return the one product being bought.
                                startPayment(iapHelper, orderResult, _productList.get(0).getItemId(), payListener);
                            } else {
                                resultMsg = "onGetProducts _productList is null";
                                Logger.d(TAG, resultMsg);
                                payFailed(payListener, resultMsg);
                            }
                        } else {
                            resultMsg = "onGetProducts error" +
                                    "...ErrorCode [" + _errorVO.getErrorCode() +
                                    "], ErrorString [" + _errorVO.getErrorString() +
                                    "], ErrorDetailsString [" + _errorVO.getErrorDetailsString() +
                                    "]";
                            Logger.d(TAG, resultMsg);
                            payFailed(payListener, resultMsg);
                        }
                    } else {
                        // A reply with no error object counts as a failure, just like an empty
                        // product list or a non-zero code.
                        resultMsg = "onGetProducts _errorVO is null";
                        Logger.d(TAG, resultMsg);
                        payFailed(payListener, resultMsg);
                    }
                }
            });
        } catch (Exception ex) {
            // Exceptions thrown while setting up the lookup end in payFailed with the exception
            // message, which may be null.
            String msg = ex.getMessage();
            payFailed(payListener, msg);
            Logger.d(TAG, "pay...ex:" + msg);
        }
    }


    /**
     * Starts the store payment for the item, passing the order number along with the item id.
     */
    private void startPayment(final IapHelper iapHelper, final OrderResult orderResult, String item_id, final OnPayListener payListener){
        Logger.d(TAG, "startPayment");

        iapHelper.startPayment(item_id, orderResult.getHgOrderNum(), new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {

                Logger.d(TAG, "onPayment is invoked");
                if (null != _errorVO) {
                    // As with the product lookup, only code 0 together with a purchase object
                    // moves on to verification; every other combination fails the payment.
                    if (0 == _errorVO.getErrorCode()) {
                        if (null != _purchaseVO) {
                            verifyThenConsume(mActivity, iapHelper, _purchaseVO, orderResult, payListener);
                        } else {
                            String resultMsg = "onPayment _purchaseVO is null";
                            Logger.d(TAG, resultMsg);
                            payFailed(payListener, resultMsg);
                        }
                    } else {
                        String resultMsg = "onPayment error" +
                                "...ErrorCode [" + _errorVO.getErrorCode() +
                                "], ErrorString [" + _errorVO.getErrorString() +
                                "], ErrorDetailsString [" + _errorVO.getErrorDetailsString() +
                                "]";
                        Logger.d(TAG, resultMsg);
                        payFailed(payListener, resultMsg);
                    }
                } else {
                    String resultMsg = "onPayment _errorVO is null";
                    Logger.d(TAG, resultMsg);
                    payFailed(payListener, resultMsg);
                }
            }
        });
    }

    /**
     * Verifies the receipt first and consumes second, so an item is consumed only after
     * verification returns "success", and the listener hears success only after both steps where
     * consumption applies.
     */
    public void verifyThenConsume(Context context, final IapHelper iapHelper, final PurchaseVo _purchaseVO, final OrderResult orderResult, final OnPayListener payListener){

        ThirdSamsungUtil.handleNotifyOrder(context, _purchaseVO, new IResultListener() {
            @Override
            public void onRet(String code) {
                if (code.equals("success")) {
                    // Reports the verified purchase with the order, the store order id and the raw
                    // purchase JSON before any consumption.
                    DataAnalyzeUtils.getTicketFromServer(context, orderResult, null, _purchaseVO.getOrderId(), _purchaseVO.getJsonString(), getChannel().getTag(), "1", "success");//信息上报
                    // Consumable items succeed only if consumption succeeds; non-consumables
                    // succeed straight after verification.
                    if (_purchaseVO.getIsConsumable()) {
                        Logger.d(TAG, "_purchaseVO is Consumable..start consume");
                        consumePurchase(iapHelper, _purchaseVO.getPurchaseId(), new OnConsumePurchasedItemsListener() {
                            @Override
                            public void onConsumePurchasedItems(ErrorVo _errorVO, ArrayList<ConsumeVo> _consumeList) {
                                Logger.d(TAG, "onConsumePurchasedItems is invoked");
                                if (null != _errorVO) {
                                    if (0 == _errorVO.getErrorCode()) {
                                        if (null != _consumeList && !_consumeList.isEmpty()) {
                                            // Success needs a zero error code, a non-empty consume
                                            // list and a zero status code on its first entry; any
                                            // other outcome is reported as a payment failure even
                                            // though verification passed.
                                            if (0 == _consumeList.get(0).getStatusCode()) {
                                                Logger.d(TAG, "consumePurchase success...with Consumable");
                                                paySucceed(payListener, _purchaseVO, orderResult);
                                            } else {
                                                String resultMsg = "consumePurchase error" +
                                                        "..._consumeList.StatusCode [" + _consumeList.get(0).getStatusCode() + "]";
                                                Logger.d(TAG, resultMsg);
                                                payFailed(payListener, resultMsg);
                                            }
                                        } else {
                                            String resultMsg = "onConsumePurchasedItems _consumeList is null";
                                            Logger.d(TAG, resultMsg);
                                            payFailed(payListener, resultMsg);
                                        }
                                    } else {
                                        String resultMsg = "consumePurchase error" +
                                                "...ErrorCode [" + _errorVO.getErrorCode() +
                                                "], ErrorString [" + _errorVO.getErrorString() +
                                                "], ErrorDetailsString [" + _errorVO.getErrorDetailsString() +
                                                "]";
                                        Logger.d(TAG, resultMsg);
                                        payFailed(payListener, resultMsg);
                                    }
                                } else {
                                    String resultMsg = "onConsumePurchasedItems _errorVO is null";
                                    Logger.d(TAG, resultMsg);
                                    payFailed(payListener, resultMsg);
                                }
                            }
                        });
                    } else {
// Non-consumable
                        Logger.d(TAG, "consumePurchase success...with Non-Consumable");
                        paySucceed(payListener, _purchaseVO, orderResult);
                    }
                } else {
                    // A verification failure reports the returned code with a "0" flag and fails
                    // the payment without consuming the item.
                    DataAnalyzeUtils.getTicketFromServer(context, orderResult, null, _purchaseVO.getOrderId(), _purchaseVO.getJsonString(), getChannel().getTag(), "0", code);//信息上报
                    payFailed(payListener, "verify receipt fail");
                }
            }
        });
    }

    /**
     * Static so it works without an instance; it forwards the purchase id to the helper, which
     * hands the consume result to the given listener.
     */
    public static void consumePurchase(final IapHelper iapHelper, String purcchaseId, OnConsumePurchasedItemsListener onConsumePurchasedItemsListener){
        iapHelper.consumePurchasedItems(purcchaseId, onConsumePurchasedItemsListener);
    }

    /**
     * 支付失败
     * @param payListener
     * @param msg
     */
    private void payFailed(final OnPayListener payListener, String msg){
        // Posted to the main thread so listeners can touch UI; a null listener is skipped
        // silently.
        CommonUtils.runOnMainThread(mActivity, () -> {
            if(payListener!=null){
                payListener.onPayFailed(getChannel(), msg);
            }
        });
    }

    /**
     * 用户取消
     * @param payListener
     * @param msg
     */
    private void payCanceled(final OnPayListener payListener, String msg){
        // Reports a cancel through the listener; the message argument is not passed on.
        CommonUtils.runOnMainThread(mActivity, () -> {
            if(payListener!=null){
                payListener.onPayCancel(getChannel());
            }
        });
    }

    /**
     * 支付成功
     * @param payListener
     * @param _purchaseVO
     * @param orderResult
     */
    private void paySucceed(final OnPayListener payListener, PurchaseVo _purchaseVO, OrderResult orderResult){
        // Status 0 marks success; the order id and data come from the store purchase, while
        // amount, order number and currency come from the original order, and the signature is
        // left null.
        PayResult payResult = new PayResult();
        payResult.setStatus(0)
                .setOrderId(_purchaseVO.getOrderId())
                .setSignature(null)
                .setData(_purchaseVO.getJsonString())
                .setAmount(orderResult.getAmount()
        ).setHgOrderNum(orderResult.getHgOrderNum()).setCurrency(orderResult.getCurrency());
        CommonUtils.runOnMainThread(mActivity, () -> {
            if(payListener != null){
                payListener.onPaySucceed(getChannel(), payResult);
            }
        });
    }
}
