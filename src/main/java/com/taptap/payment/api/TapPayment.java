/*
 * Entry point that a host app builds with a Context and a client id, then uses for billing calls.
 * Builder.build switches off the common SDK's duration statistics and initializes the login helper
 * before returning an instance. Every public method then hands its work to a TapPaymentImpl,
 * adding the stored client id for the product detail and unfinished purchase queries. Results
 * arrive through listeners, except that launchBillingFlow also returns a TapPaymentResult
 * directly.
 */
package com.taptap.payment.api;

import android.app.Activity;
import android.content.Context;

import com.taptap.payment.api.bean.TapPaymentResult;
import com.taptap.payment.sdk.impl.TapPaymentImpl;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.TapCommon;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class TapPayment {

    /**
     * 日志TAG
     */
    public static String TAG = "TapPayment";

    /**
     * 初始化标记
     */
    private static volatile AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * Each TapPayment holds its own implementation object, created along with the instance.
     */
    private TapPaymentImpl sdk = new TapPaymentImpl();

    /**
     * 配置项
     */
    private String clientId;


    /**
     * Private so that instances come only from Builder.build, which also sets clientId.
     */
    private TapPayment() {

    }

    /**
     * SDK构造器
     */
    public static class Builder {

        private final Context context;

        private String clientId;

        private String clientToken;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Reads clientId at call time, so setClientId must be called before build. Setting it
         * afterwards does not reach the built instance.
         */
        public TapPayment build(){
            //关闭通用SDK时长统计
            TapCommon.setDurationStatisticsEnabled(false);
            // An exception thrown by the login helper init is printed and not rethrown, so build
            // still returns an instance.
            try {
                TapLoginHelper.init(context.getApplicationContext(), clientId, new LoginSdkConfig(false, true, RegionType.IO));
            } catch (Exception e) {
                e.printStackTrace();
            }
            TapPayment tapPayment = new TapPayment();
            tapPayment.clientId = clientId;
            return tapPayment;
        }


        public TapPayment.Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public TapPayment.Builder setClientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }
    }

    /**
     * 分配构建器
     * @param context 上下文
     * @return Builder
     */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }


    /**
     * 完成订单API
     * @param params 完成订单参数体,可通过 {@link FinishPurchaseParams#newBuilder() 获取}
     * @param listener 完成订单响应监听器
     */
    public void finishPurchaseAsync(@NotNull FinishPurchaseParams params, @NotNull FinishPurchaseResponseListener listener){
        sdk.finishPurchaseAsync(params, listener);
    }

    /**
     * 获取支付数据服务区域
     * @return 支付区域ID
     */
    public String getPaymentRegionSync(){
        return sdk.getPaymentRegionSync();
    }

    /**
     * 拉起结算支付
     * @param activity 当前Activity
     * @param params 结算参数体
     * @param listener 购买更新监听器
     * @return tap支付结果 {@link TapPaymentResult#getResponseCode 获取支付结果}
     */
    public TapPaymentResult launchBillingFlow(@NotNull Activity activity, @NotNull BillingFlowParams params, PurchaseUpdatedListener listener){
        // Passes the activity, params and listener straight through and returns whatever result
        // the implementation produces.
        TapPaymentResult result = sdk.launchBillingFlow(activity, params, listener);
        return result;
    }

    /**
     * 查询商品详情
     * @param params 查询商品详情参数体，可通过{@link QueryProductDetailsParams#newBuilder() 获取}
     * @param listener 商品详情响应监听器
     */
    public void queryProductDetailsAsync(@NotNull QueryProductDetailsParams params, @NotNull ProductDetailsResponseListener listener){
        // Uses the client id fixed at build time, which is null if setClientId was never called.
        sdk.queryProductDetailsAsync(params, clientId, listener);
    }

    /**
     * 查询未完成订单
     * @param listener 查询购买响应监听器
     */
    public void queryUnfinishedPurchaseAsync(@NotNull PurchasesResponseListener listener){
        sdk.queryUnfinishedPurchaseAsync(clientId, listener);
    }



}
