/*
 * Bridges the RuStore billing SDK into the payment flow. It holds one lazily built billing client,
 * sweeps the store for purchases left unfinished, and settles each one by its state. The sweep
 * first checks that RuStore is installed and that payments are available. It then deletes
 * purchases still in a created or invoice-created state and sends paid ones through
 * verifyThenConsume. That method packs the purchase fields into a map and hands it to
 * handleNotifyOrder for reporting and server verification, and it consumes the purchase only when
 * the listener reports "success". initSdk must run before the first client is built, since the
 * cached client takes its id from applicationId.
 */
package com.ralsatec.global.third.rustore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.reflect.RuStoreUtil;
import com.ralsatec.global.third.ThirdChannel;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import ru.rustore.sdk.billingclient.presentation.BillingClientTheme;
import ru.rustore.sdk.billingclient.provider.BillingClientThemeProvider;
import ru.rustore.sdk.billingclient.utils.pub.RuStoreBillingClientExtKt;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.util.RuStoreUtils;

public class ThirdRuStoreUtil {


    /**
     * Application id set by initSdk and read when the cached client is first built; changing it
     * afterwards does not rebuild an existing client.
     */
    public static String applicationId;


    private static final String TAG = "hgsdk.plugin." + ThirdRuStoreUtil.class.getSimpleName();

    public static final String deeplinkSchemeSuffix = ".billing.rustore";

    /**
     * Shared billing client; volatile so a client written under the lock is seen by the unlocked
     * null check in getRuStoreBillingClient on other threads.
     */
    private static volatile RuStoreBillingClient ruStoreBillingClient = null;

    /**
     * 初始化
     */
    public static RuStoreBillingClient getRuStoreBillingClient(Context context){
        // Double-checked creation: the outer check skips the lock once a client exists, and the
        // inner one stops two threads that both saw null from each building a client.
        if(ruStoreBillingClient == null){
            synchronized (ThirdRuStoreUtil.class){
                if(ruStoreBillingClient == null){
                    // install both stores and returns the new client, so the value returned here
                    // is the same one later calls read from the field.
                    return install(context, applicationId);
                }
            }
        }
        return ruStoreBillingClient;
    }
    /**
     * 初始化
     */
    public static RuStoreBillingClient getRuStoreBillingClient(Context context, String appId){

        // Builds a new client on every call without caching it; callers that want the shared
        // instance go through install or the one-argument overload.
        BillingClientThemeProvider themeProvider = () -> BillingClientTheme.Light;

        // Deeplink scheme is the package name plus the billing suffix, so a package
        // "com.example.app" gives "com.example.app.billing.rustore".
        String deeplinkScheme = context.getPackageName() + ".billing.rustore";

        return RuStoreBillingClientFactory.INSTANCE.create(
                context,
                appId,
                deeplinkScheme,
                themeProvider,
                null,
                false,
                null);
    }

    /**
     * 处理RuStore订单
     *
     * @param params
     */
    public static void handleNotifyOrder(Context activity, HashMap<String, Object> params, String data, final IResultListener onResultListener) {
        // A null map is replaced with an empty one, so the JSON conversions below and the
        // verification call both receive a map.
        if (null == params) {
            Log.d(TAG, "RuStore handleNotifyOrder params is null");
            params = new HashMap<>();
        }
        // Any error while reporting is swallowed, so it never stops the receipt verification that
        // follows.
        try {
            DataAnalyzeUtils.getTicketFromSDK(activity, data, (new JSONObject(params)).toString(), null, null, ThirdChannel.RUSTORE_PAY.getTag());
            DataAnalyzeUtils.sendTicketToServer(activity, null, null, data, (new JSONObject(params)).toString(), ThirdChannel.RUSTORE_PAY.getTag());//信息上报
        } catch (Throwable e) {
        }
        // The listener receives the verification outcome; verifyThenConsume treats the string
        // "success" as a pass and any other string as a failure code.
        RuStoreUtil.verifyRuStoreReceipts(activity, params, onResultListener);
    }


    public static void initSdk(String application_id) {
        applicationId = application_id;
    }


    /**
     * Replaces the shared client with one built for the given id, even when a client already
     * exists.
     */
    public static RuStoreBillingClient install(Context context, String publicKey) {

        ruStoreBillingClient = getRuStoreBillingClient(context, publicKey);
        return ruStoreBillingClient;
    }

    /**
     * Returns the shared client without creating it, so this is null until install or the
     * one-argument getRuStoreBillingClient has run.
     */
    public static RuStoreBillingClient provideRuStorebillingClient() {
        return ruStoreBillingClient;
    }


    /**
     * 检查 RuStore 支付是否可用，可用时查询未完成的订单
     */
    public static void queryPurchasesAsync(final Context context){
        try {

            Log.d(TAG, "queryPurchasesAsync..rustore");

            // Without the RuStore app installed, the sweep stops before any client is created.
            boolean installed = RuStoreUtils.INSTANCE.isRuStoreInstalled(context);
            if(!installed){
                Log.d(TAG, "queryPurchasesAsync.rustore not installed");
                return;
            }

            RuStoreBillingClient ruStoreBillingClient = ThirdRuStoreUtil.getRuStoreBillingClient(context);
            if(ruStoreBillingClient==null){
                return;
            }
            // Only an Available result leads on to the purchase query; other results and listener
            // failures are just logged.
            RuStoreBillingClientExtKt.checkPurchasesAvailability(RuStoreBillingClient.Companion, context)
            .addOnSuccessListener(result -> {
                if (result instanceof FeatureAvailabilityResult.Available) {
                    // Можно использовать платежные методы
                    Log.d(TAG, "queryPurchasesAsync...Success calling checkPurchaseAvailiability - Available");
                    // The third argument is not read by the called method.
                    queryPurchasesAsync(context,ruStoreBillingClient,false);

                } else {
                    // Можно посмотреть подробное описание ошибки в result.cause и выполнить необходимые действия
                    RuStoreException cause = ((FeatureAvailabilityResult.Unavailable) result).getCause();
                    Log.d(TAG, "queryPurchasesAsync...exception calling checkPurchaseAvailiability - Unavailable: " + cause);
                }
            })
            .addOnFailureListener(throwable -> {
                Log.d(TAG, "queryPurchasesAsync...Error calling checkPurchaseAvailiability: " + throwable);
            });

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static void queryPurchasesAsync(Context context, RuStoreBillingClient ruStoreBillingClient, boolean showProductTipInDialogAPI24){
        Log.d(TAG, "queryUnfinishedPurchaseAsync..rustore..start");
        try {
            // Reports the start of the sweep before the asynchronous query is issued.
            DataAnalyzeUtils.queryPurchasesAsync(context, "rustore");
            ThirdRuStore.queryUnfinishedPurchaseAsync(ruStoreBillingClient, purchases -> {

                if(purchases != null){
                    Log.d(TAG, "queryUnfinishedPurchaseAsync..rustore..size:"+purchases.size());
                    // Purchases without a purchase id are skipped, as are those with a null state,
                    // since deletion, consumption and the report all need them.
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        String purchasedToken = purchase.getPurchaseId();
                        if(!TextUtils.isEmpty(purchasedToken)){
                            if(purchase.getPurchaseState() != null){
                                DataAnalyzeUtils.queryPurchasesAsyncResult(context, "rustore", purchase.getPurchaseState().name(), purchasedToken);
                                Log.d(TAG, "developerPayload"+purchase.getDeveloperPayload()+" purchaseState:" + purchase.getPurchaseState().name());
                                // Purchases created but never paid are deleted; paid ones are
                                // verified before being consumed; any other state is only
                                // reported.
                                if(purchase.getPurchaseState() == PurchaseState.CREATED || purchase.getPurchaseState() == PurchaseState.INVOICE_CREATED) {
                                    ThirdRuStore.deletePurchase(ruStoreBillingClient, purchasedToken);
                                }else if(purchase.getPurchaseState() == PurchaseState.PAID){
                                    verifyThenConsume(context, ruStoreBillingClient, purchase);
                                }
                            }else {
                                Log.d(TAG, "PurchaseState is null");
                            }
                        }
                    }
                }else {
                    Log.d(TAG, "queryUnfinishedPurchaseAsync..purchases is empty");
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     *  验证 RuStore 订单
     * @param obfuscatedOrder
     */
    public static void verifyThenConsume(Context context, RuStoreBillingClient ruStoreBillingClient, Purchase obfuscatedOrder) {

        Log.d(TAG, "RuStore verifyThenConsume");

        // Raw map so it can be passed where handleNotifyOrder expects a HashMap<String, Object>;
        // it carries the purchase fields, null ones included, to the verification.
        HashMap receiptDataMap = new HashMap();

        String orderId = obfuscatedOrder.getOrderId();

        receiptDataMap.put("orderId", orderId);
        receiptDataMap.put("productId", obfuscatedOrder.getProductId());
        receiptDataMap.put("purchaseId", obfuscatedOrder.getPurchaseId());
        receiptDataMap.put("subscriptionToken", obfuscatedOrder.getSubscriptionToken());
        receiptDataMap.put("invoiceId", obfuscatedOrder.getInvoiceId());

        IResultListener onRuStoreLoginListener =(code -> {
            // Consumption happens only after verification passes, so a purchase that fails
            // verification stays in the paid state and is verified again if a later sweep returns
            // it.
            if (code.equals("success")) {
                DataAnalyzeUtils.getTicketFromServer(context, null, null, obfuscatedOrder.getOrderId(), orderId, ThirdChannel.RUSTORE_PAY.getTag(), "1", "success");//信息上报
                // A consume failure is only logged; the success report sent just above is not
                // withdrawn.
                ThirdRuStore.consumePurchase(ruStoreBillingClient, obfuscatedOrder.getPurchaseId(),(v)->{
                    Log.d(TAG, "RuStore consumePurchase success");
                }, (throwable)->{
                    throwable.printStackTrace();
                    Log.d(TAG, "RuStore verify receipt error, "+throwable.getMessage());
                });
            } else {
                DataAnalyzeUtils.getTicketFromServer(context, null, null, obfuscatedOrder.getOrderId(), orderId, ThirdChannel.RUSTORE_PAY.getTag(), "0", code);//信息上报
                Log.d(TAG, "RuStore verify receipt fail");
            }
        });

        // The order id also serves as the data string that handleNotifyOrder reports.
        handleNotifyOrder(context, receiptDataMap, orderId, onRuStoreLoginListener);
    }


}
