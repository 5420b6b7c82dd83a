/*
 * Drives one in-app purchase for a single order through the store client. The constructor
 * registers the public key, builds a PurchaseClient with this class as its update listener, and
 * connects. A successful connection first reports in-app purchases the user already owns and then
 * launches the purchase flow built from the OrderResult. Every client request goes through
 * executeServiceRequest, which runs it at once when connected or otherwise reconnects and runs it
 * after setup succeeds. Results reach the caller only through CallBack, and consume and
 * acknowledge share one set of pending tokens so that repeated requests for a token are dropped.
 */
package com.ralsatec.global.third.onestore;

import android.app.Activity;
import android.os.Handler;

import com.gaa.sdk.iap.AcknowledgeListener;
import com.gaa.sdk.iap.AcknowledgeParams;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesListener;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.RecurringProductListener;
import com.gaa.sdk.iap.RecurringProductParams;
import com.gaa.sdk.iap.StoreInfoListener;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.utils.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Set as the client's PurchasesUpdatedListener in the constructor, so the outcome of
 * launchPurchaseFlow arrives in onPurchasesUpdated rather than as a return value.
 */
public class PurchaseManager implements PurchasesUpdatedListener {

    private static final String TAG = "hgsdk.plugin.PurchaseManager";

    /**
     * onNeedLogin and onNeedUpdate are raised only by handleErrorCode for its two special codes;
     * onError carries the remaining failures as a text message.
     */
    public interface CallBack {
        void onPurchaseClientSetupFinished();

        void onPurchaseUpdated(List<PurchaseData> purchases);

        void onConsumeFinished(PurchaseData purchase, IapResult result);

        void onAcknowledgeFinished(PurchaseData purchase, IapResult result);

        void onNeedLogin();

        void onNeedUpdate();

        void onError(String errorMsg);
    }

    private Activity mActivity;
    private PurchaseClient mPurchaseClient;
    /**
     * Set true by a successful setup and false by onServiceDisconnected; a failed setup leaves it
     * unchanged, and executeServiceRequest reads it to choose between running now and
     * reconnecting.
     */
    private boolean isServiceConnected;
    private CallBack mCallback;

    /**
     * Tokens with a consume or acknowledge request in flight. The set is created on first use and
     * shared by both operations, so a token pending consumption also blocks an acknowledge. A
     * token leaves the set only after a successful response that carries the same token.
     */
    private Set<String> mTokenToBe;

    /**
     * The order that createPurchaseFlowParams maps into the purchase request; it is fixed for the
     * life of this manager.
     */
    private OrderResult mOrderResult;

    /**
     * Construction starts connecting immediately, so building a manager also begins the purchase.
     * The callback must therefore be usable before the constructor returns.
     */
    public PurchaseManager(Activity activity, String base64PublicKey, OrderResult orderResult, CallBack callback) {
        mActivity = activity;
        // Stores the key that AppSecurity.verifyPurchase later checks purchase signatures against.
        AppSecurity.setPublicKey(base64PublicKey);
        mCallback = callback;
        mOrderResult = orderResult;

        mPurchaseClient = PurchaseClient.newBuilder(activity)
                .setBase64PublicKey(base64PublicKey)
                .setListener(this)
                .build();

        Runnable executeOnSuccess = () -> {
            Logger.d(TAG, "Setup successful. Querying inventory.");
            queryPurchasesAsync();
        };

        startConnection(executeOnSuccess);
    }

    /**
     * On success, marks the service connected and runs executeOnSuccess if one is given. On
     * failure, reports through handleErrorCode after a 300 ms delay, posted with a Handler created
     * inside the setup callback. The runnable is never run after a failure, so a queued request is
     * dropped.
     */
    public void startConnection(Runnable executeOnSuccess) {
        Logger.d( TAG, "startConnection");

        // Establish PurchaseClient connection
        mPurchaseClient.startConnection(new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(final IapResult iapResult) {
                if (iapResult.isSuccess()) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleErrorCode(iapResult);
                    }
                }, 300);
            }

            @Override
            public void onServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * Post-setup step used by the constructor and by ThirdOneStore after login or update. On
     * success, any owned in-app purchases go to onPurchasesUpdated first, and the purchase flow
     * for mOrderResult is then launched whether or not any were found; a null or empty list skips
     * the callback. On failure, onError is called directly, so the login and update codes are not
     * separated here.
     */
    public void queryPurchasesAsync() {
        // Start time for the elapsed-milliseconds log line written when the response arrives.
        final long time = System.currentTimeMillis();

        Runnable queryToExecute = () -> mPurchaseClient.queryPurchasesAsync("inapp", (result, purchases) -> {
            Logger.i(TAG, "INAPP" +
                    " - Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
            if (result.isSuccess()) {
                if (null != purchases && purchases.size() > 0) {
                    onPurchasesUpdated(result, purchases);
                }
                launchPurchaseFlow(createPurchaseFlowParams());
                return;
            }

            Logger.w(TAG, "INAPP" + " - queryPurchasesAsync() got an error response code: " + result.getResponseCode());
            mCallback.onError("queryPurchasesAsync...responseCode:" + result.getResponseCode() + ",msg:" + result.getMessage());
        });

        executeServiceRequest(queryToExecute);
    }

    /**
     * Maps the order onto the request. The goods id becomes the product id and the order number
     * becomes the developer payload. ThirdOneStoreUtil.handleNotifyOrder reads the payload back as
     * hgOrderNum for purchases found outside a pay call.
     */
    private PurchaseFlowParams createPurchaseFlowParams() {
        PurchaseFlowParams params = PurchaseFlowParams.newBuilder()
                .setProductId(mOrderResult.getGoodsId())
                .setProductType("inapp")
                .setDeveloperPayload(mOrderResult.getHgOrderNum())
                .setProductName("")
                .setGameUserId(mOrderResult.getGameUserId())
                .setPromotionApplicable(mOrderResult.isPromotionApplicable())
                .build();
        return params;
    }

    /**
     * When disconnected, the request becomes the success action of a new connection. It therefore
     * runs only if that setup succeeds; a failed setup reports through handleErrorCode and the
     * request is lost.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect
            startConnection(runnable);
        }
    }

    /**
     * Codes 10 and 11 each return early after their callback. Any other code goes to onError as
     * message followed by the code in brackets: a result with message "fail" and code 3 yields
     * "fail(3)".
     */
    private void handleErrorCode(IapResult result) {
        // 10: RESULT_NEED_LOGIN
        if (result.getResponseCode() == 10) {
            Logger.w(TAG, "handleErrorCode RESULT_NEED_LOGIN");
            mCallback.onNeedLogin();
            return;
        }
        // 11: RESULT_NEED_UPDATE
        else if(result.getResponseCode() == 11) {
            Logger.w(TAG, "handleErrorCode RESULT_NEED_UPDATE");
            mCallback.onNeedUpdate();
            return;
        }

        String errorMsg = result.getMessage() + "(" + result.getResponseCode() + ")";
        Logger.d(TAG, "handleErrorCode error: " + errorMsg);
        mCallback.onError(errorMsg);
    }

    /**
     * Ends the connection and nulls the client, so the manager must not be used afterwards, since
     * every request dereferences mPurchaseClient. A second call does nothing.
     */
    public void destroy() {
        if (mPurchaseClient != null) {
            Logger.d(TAG, "PurchaseClient endConnection");
            mPurchaseClient.endConnection();
            mPurchaseClient = null;
        }
    }

    /**
     * Receives both the results of launchPurchaseFlow from the client and the owned purchases
     * passed in by queryPurchasesAsync(). Success forwards the list unchanged; failures go through
     * handleErrorCode.
     */
    @Override
    public void onPurchasesUpdated(IapResult result, List<PurchaseData> purchases) {
        if (result.isSuccess()) {
            mCallback.onPurchaseUpdated(purchases);
            return;
        }

        // Handle error codes.
        handleErrorCode(result);
    }

    /**
     * These two methods are not routed through executeServiceRequest, so they run with or without
     * a connection. After a successful result, ThirdOneStore reconnects and repeats the post-setup
     * query.
     */
    public void launchLoginFlow(IapResultListener listener) {
        mPurchaseClient.launchLoginFlowAsync(mActivity, listener);
    }

    public void launchUpdateOrInstall(IapResultListener listener) {
        mPurchaseClient.launchUpdateOrInstallFlow(mActivity, listener);
    }

    /**
     * The outcome arrives later in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(
            final PurchaseFlowParams purchaseFlowParams) {
        Runnable runnable = () -> mPurchaseClient.launchPurchaseFlow(mActivity, purchaseFlowParams);
        executeServiceRequest(runnable);
    }

    /**
     * The listener receives the client's response directly, so errors here bypass handleErrorCode
     * and CallBack.
     */
    public void queryProductDetailAsync(final List<String> productIds, final String productType, final ProductDetailsListener listener) {
        Runnable queryToExecute = () -> {
            ProductDetailsParams params = ProductDetailsParams.newBuilder().setProductIdList(productIds).setProductType(productType).build();
            mPurchaseClient.queryProductDetailsAsync(params, listener);
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Skips a token that is already pending; otherwise records it and consumes. On success, the
     * returned token must match the requested one. A match removes the token and calls
     * onConsumeFinished, while a mismatch calls onError and leaves the token pending. Failures go
     * to handleErrorCode and also leave the token in the set, so a later consumeAsync for it
     * returns early.
     */
    public void consumeAsync(final PurchaseData purchaseData) {
        // The first call creates the set and skips the contains check, which is equivalent because
        // a new set is empty.
        if(mTokenToBe == null) {
            mTokenToBe = new HashSet<>();
        } else if(mTokenToBe.contains(purchaseData.getPurchaseToken())) { // Verify that the token was not already scheduled to be consumed.
            Logger.i( TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Mark this token as pending consumption.
        mTokenToBe.add(purchaseData.getPurchaseToken());
        // Generating Consume Response listener
        Runnable runnable = () -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseData(purchaseData).build();
            mPurchaseClient.consumeAsync(consumeParams, (result, purchaseData1) -> {
                if (result.isSuccess()) {
                    if (purchaseData1.getPurchaseToken().equals(purchaseData.getPurchaseToken())) {
                        mTokenToBe.remove(purchaseData.getPurchaseToken());
                        mCallback.onConsumeFinished(purchaseData1, result);
                    } else {
                        mCallback.onError("purchaseToken not equal");
                    }
                    return;
                }
                
                // Handle error codes.
                handleErrorCode(result);
            });
        };
        executeServiceRequest(runnable);
    }

    /**
     * Follows the same pending-token rules as consumeAsync and uses the same set. The matched
     * result goes to onAcknowledgeFinished.
     */
    public void acknowledgeAsync(final PurchaseData purchaseData) {
        if(mTokenToBe == null) {
            mTokenToBe = new HashSet<>();
        } else if(mTokenToBe.contains(purchaseData.getPurchaseToken())) { // Verify that the token was not already scheduled to be acknowledged.
            Logger.i(TAG, "Token was already scheduled to be acknowledged - skipping...");
            return;
        }
        // Mark this token as pending acknowledgement.
        mTokenToBe.add(purchaseData.getPurchaseToken());
        // Generating Acknowledge Response listener

        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                AcknowledgeParams acknowledgeParams = AcknowledgeParams.newBuilder().setPurchaseData(purchaseData).build();
                mPurchaseClient.acknowledgeAsync(acknowledgeParams, new AcknowledgeListener(){
                    @Override
                    public void onAcknowledgeResponse(final IapResult result, final PurchaseData purchaseData1) {
                        if (result.isSuccess()) {
                            if (purchaseData.getPurchaseToken().equals(purchaseData1.getPurchaseToken())) {
                                mTokenToBe.remove(purchaseData.getPurchaseToken());
                                mCallback.onAcknowledgeFinished(purchaseData1, result);
                            } else {
                                mCallback.onError("purchaseToken not equal");
                            }
                            return;
                        }
                        // Handle error codes.
                        handleErrorCode(result);
                    }
                });
            }
        };
        executeServiceRequest(runnable);
    }

    /**
     * Unlike the no-argument overload, this one passes the list to onPurchaseUpdated exactly as
     * received, even when it is empty or null. It routes errors through handleErrorCode and
     * launches no purchase flow.
     */
    public void queryPurchasesAsync(final String productType) {
        final long time = System.currentTimeMillis();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mPurchaseClient.queryPurchasesAsync(productType, new PurchasesListener() {
                    @Override
                    public void onPurchasesResponse(final IapResult result, final List<PurchaseData> purchases) {
                        Logger.i(TAG, productType +
                                " - Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                        if (result.isSuccess()) {
                            mCallback.onPurchaseUpdated(purchases);
                        } else {
                            Logger.w(TAG, productType + " - queryPurchasesAsync() got an error response code: " + result.getResponseCode());
                            // Handle error codes.
                            handleErrorCode(result);
                        }
                    }
                });
            }
        };
        executeServiceRequest(runnable);
    }

    /**
     * Applies the given recurring action to a recurring product purchase.
     */
    public void manageRecurringProductAsync(final PurchaseData purchaseData, final String recurringAction, final RecurringProductListener recurringProductListener) {
        // The listener gets the client's result directly; only the connection step is shared with
        // the other requests.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                RecurringProductParams rPParams = RecurringProductParams.newBuilder()
                        .setPurchaseData(purchaseData)
                        .setRecurringAction(recurringAction).build();
                mPurchaseClient.manageRecurringProductAsync(rPParams, recurringProductListener);
            }
        };
        executeServiceRequest(runnable);
    }

    /**
     * The listener receives the store information response directly once a connection exists.
     */
    public void getStoreCode(StoreInfoListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mPurchaseClient.getStoreInfoAsync(listener);
            }
        };
        executeServiceRequest(runnable);
    }

}
