/*
 * Links the SDK's pay call to PurchaseManager. init reads the public key, and pay stores the
 * listener and order and creates a manager that starts the flow; this class then handles the
 * manager's callbacks. Each reported purchase whose signature verifies is sent for server receipt
 * verification, a verified in-app purchase is consumed, and a successful consume produces the
 * PayResult given to the listener. Every failure ends in payFailed. Login or update requests start
 * the store's own flow and, on success, reconnect and query again. Listener calls always run on
 * the main thread.
 */
package com.ralsatec.global.third.onestore;

import android.app.Activity;
import android.text.TextUtils;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.List;
import java.util.Map;

public class ThirdOneStore extends BaseThird implements PurchaseManager.CallBack {
    private static final String TAG = "hgsdk.plugin.ThirdOneStore";

    // 0: InApp, 1: SUBS
    private static final int PAY_TYPE_IN_APP = 0;
    private static final int PAY_TYPE_SUBS = 1;

    private PurchaseManager mPurchaseManager;
    /**
     * Set only by init; pay fails with "64 pk is empty" while it is null or empty.
     */
    private String base64PublicKey;

    /**
     * Replaced on each pay call. paySucceed and payFailed read the field when their posted task
     * runs, so results go to the most recent listener.
     */
    private OnPayListener mPayListener;
    /**
     * The order from the latest pay call. Every purchase reported afterwards, including ones owned
     * before this order, is verified and priced against it.
     */
    private OrderResult mOrderResult;

    public ThirdOneStore(Activity activity) {
        super(activity);
    }

    @Override
    public void init(Map<String, Object> thirdInit) {
        Logger.d(TAG, "init");
        if (thirdInit != null) {
            // The cast requires the value to be a String. A missing entry leaves the key null,
            // which makes pay fail.
            base64PublicKey = (String) thirdInit.get("ONE_STORE_PUBLIC_KEY");
        }
    }

    /**
     * Each call replaces mPurchaseManager, and construction alone connects, reports owned
     * purchases and launches the purchase flow. Any exception thrown during setup becomes a pay
     * failure carrying its message.
     */
    @Override
    public void pay(OrderResult orderResult, final OnPayListener listener) {
        try {
            Logger.d(TAG, "pay");

            mPayListener = listener;
            mOrderResult = orderResult;

            if(TextUtils.isEmpty(base64PublicKey)) {
                payFailed( "pay", "64 pk is empty");
                return;
            }
            mPurchaseManager = new PurchaseManager(mActivity, base64PublicKey, orderResult, this);
        } catch(Exception ex) {
            payFailed( "pay", "pay...ex:" + ex.getMessage());
        }
    }

    /**
     * Records a ticket locally, then asks the server to verify the receipt using the current
     * order's amount, currency and order number. On "success", the result is recorded and in-app
     * purchases are consumed; pay success is reported only after the consume finishes. Any other
     * status is recorded as given and ends as a pay failure.
     */
    private void notifyOrder(PurchaseData purchaseData, int payType) {
        // notify
        DataAnalyzeUtils.getTicketFromSDK(mActivity, purchaseData.getOrderId(), purchaseData.getOriginalJson(), mOrderResult, null, "OneStore Pay");

        ThirdOneStoreUtil.handleNotifyOrder(mActivity, purchaseData, mOrderResult, status -> {
            if(status.equals("success")) {
                DataAnalyzeUtils.getTicketFromServer(mActivity, mOrderResult, null, purchaseData.getOrderId(), purchaseData.getOriginalJson(),
                        "OneStore", "1", "success");
                if(payType == PAY_TYPE_IN_APP) {
                    // 门店内付费商品，通知消耗
                    mPurchaseManager.consumeAsync(purchaseData);
                }
            }
            else {
                DataAnalyzeUtils.getTicketFromServer(mActivity, mOrderResult, null, purchaseData.getOrderId(), purchaseData.getOriginalJson(),
                        "OneStore", "0", status);
                payFailed( "notifyOrder", "verify receipt fail");
            }
        });
    }

    /**
     * Posted to the main thread; when no listener is set, the result is dropped.
     */
    private void paySucceed(final PayResult payResult) {
        Logger.d(TAG, "paySucceed");
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (mPayListener != null) {
                mPayListener.onPaySucceed(getChannel(), payResult);
            }
        });
    }

    /**
     * funName only labels the log line; the listener receives errorMsg alone.
     */
    private void payFailed(String funName, String errorMsg) {
        Logger.d(TAG, funName + " error: " + errorMsg);
        CommonUtils.runOnMainThread(mActivity, () -> {
            if (mPayListener != null) {
                mPayListener.onPayFailed(getChannel(), errorMsg);
            }
        });
    }

    @Override
    public void login(OnLoginListener listener) {

    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.ONE_STORE;
    }

    /**
     * Closes only the connection of the latest manager; if pay never created one, there is nothing
     * to end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPurchaseManager != null) {
            mPurchaseManager.destroy();
        }
    }

    @Override
    public void onPurchaseClientSetupFinished() {
    }

    /**
     * Checks each purchase's original JSON against its signature, using the key set when
     * PurchaseManager was built. Each failed check calls payFailed separately, so a list with two
     * bad purchases notifies the listener twice. Every verified purchase is treated as in-app and
     * consumed after the server accepts it.
     */
    @Override
    public void onPurchaseUpdated(List<PurchaseData> purchases) {
        for (PurchaseData purchase : purchases) {
            String jsonStrings = purchase.getOriginalJson();
            String signatures = purchase.getSignature();

            if(AppSecurity.verifyPurchase(jsonStrings, signatures)) {
                notifyOrder(purchase, PAY_TYPE_IN_APP);
            } else {
                payFailed( "onPurchaseUpdated", "verifyPurchase fail");
            }
        }
    }

    /**
     * The PayResult takes status 0 and the order's amount, order number and currency, while the
     * signature and data come from the consumed purchase.
     */
    @Override
    public void onConsumeFinished(PurchaseData purchase, IapResult result) {
        if(result.isSuccess()) {
            PayResult payResult = new PayResult();
            payResult.setStatus(0)
                    .setSignature(purchase.getSignature())
                    .setData(purchase.getOriginalJson())
                    .setAmount(mOrderResult.getAmount())
                    .setHgOrderNum(mOrderResult.getHgOrderNum())
                    .setCurrency(mOrderResult.getCurrency());
            Logger.d( "doConsume consumeAsync success");
            paySucceed(payResult);
        } else {
            payFailed( "onConsumeFinished", "responseCode:" + result.getResponseCode() + ",msg:" + result.getMessage());
        }
    }

    @Override
    public void onAcknowledgeFinished(PurchaseData purchase, IapResult result) {

    }

    @Override
    public void onNeedLogin() {
        launchLoginFlow();
    }

    @Override
    public void onNeedUpdate() {
        updateOrInstallPaymentModule();
    }

    @Override
    public void onError(String error) {
        payFailed( "onError", error);
    }

    /**
     * After a successful login, reconnects and reruns the post-setup query, which reports owned
     * purchases and launches the purchase flow again. A failed login ends the pay with "login
     * fail".
     */
    private void launchLoginFlow() {
        Logger.d(TAG, "launchLoginFlow");
        mPurchaseManager.launchLoginFlow(iapResult -> {
            if (iapResult.isSuccess()) {
                Runnable runnable = () -> {
                    onPurchaseClientSetupFinished();
                    mPurchaseManager.queryPurchasesAsync();
                };

                mPurchaseManager.startConnection(runnable);
                return;
            }

            Logger.w(TAG, "launchLoginFlow() got an error response code: " + iapResult.getResponseCode() + ",msg:" + iapResult.getMessage());
            payFailed( "launchLoginFlow", "login fail");
        });
    }

    /**
     * Applies the same recovery as launchLoginFlow once the payment module has been updated or
     * installed; a failure ends the pay.
     */
    private void updateOrInstallPaymentModule() {
        Logger.d(TAG, "updateOrInstallPaymentModule");
        mPurchaseManager.launchUpdateOrInstall(iapResult -> {
            if (iapResult.isSuccess()) {
                Runnable runnable = () -> {
                    onPurchaseClientSetupFinished();
                    mPurchaseManager.queryPurchasesAsync();
                };

                mPurchaseManager.startConnection(runnable);
                return;
            }

            Logger.w(TAG, "launchUpdateOrInstall() got an error response code: " + iapResult.getResponseCode());
            payFailed( "updateOrInstallPaymentModule", "updateOrInstallPaymentModule fail");
        });
    }
}
