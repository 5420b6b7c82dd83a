/*
 * Finds Samsung in-app purchases the user already owns and settles them. getIapHelper builds one
 * shared IapHelper in production mode. queryPurchasesAsync asks it for the owned list and sends
 * each item through handleNotifyOrder. That method records the ticket, then passes the
 * pass-through order number, purchase id and type to SamsungUtil for receipt verification. Only a
 * "success" reply leads ThirdSamsung to consume a consumable item; non-consumables are only
 * logged. No result goes back to the caller: every outcome, error included, ends in a log line or
 * a printed stack trace.
 */
package com.ralsatec.global.third.samsung;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.vo.BaseVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.reflect.SamsungUtil;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ThirdSamsungUtil {
    private static final String TAG = "Samsung-Pay-util";
    public static final int ZERO = 0;

    /**
     * volatile is what lets the double-checked locking below work: another thread never sees a
     * reference to a helper that is only partly built.
     */
    private static volatile IapHelper iapHelper;

    /**
     * The first null check skips the lock once the helper exists, and the second, inside the lock,
     * stops two threads that both saw null from each creating one. The context given on the first
     * call builds the helper, and later contexts are ignored.
     */
    public static IapHelper getIapHelper(Context context) {
        if (iapHelper == null) {
            synchronized (ThirdSamsungUtil.class) {
                if (iapHelper == null) {
                    iapHelper = IapHelper.getInstance(context);
                    // The operation mode is set only here, once, when the shared helper is
                    // created.
                    iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                }
            }
        }
        return iapHelper;
    }


    /**
     * 验证samsung票据
     */
    public static void handleNotifyOrder(Context context, BaseVo purchase, IResultListener listener) {
        // Each field defaults to an empty string. If purchase is neither type, null included
        // (instanceof is false for null), the verifier and the ticket call still run, with empty
        // values.
        String hgOrderNum = "";
        String purchaseID = "";
        String type = "";
        String jsonString = "";
        String orderId = "";
        // A fresh PurchaseVo supplies its order id. An OwnedProductVo has no order id getter used
        // here, so its payment id is the value reported as orderId.
        if (purchase instanceof PurchaseVo) {
            Logger.d(TAG, "handleNotifyOrder PurchaseVo");
            hgOrderNum = ((PurchaseVo) purchase).getPassThroughParam();
            purchaseID = ((PurchaseVo) purchase).getPurchaseId();
            type = ((PurchaseVo) purchase).getType();
            orderId = ((PurchaseVo) purchase).getOrderId();
            jsonString = ((PurchaseVo) purchase).getJsonString();
        } else if (purchase instanceof OwnedProductVo) {
            Logger.d(TAG, "handleNotifyOrder OwnedProductVo");
            hgOrderNum = ((OwnedProductVo) purchase).getPassThroughParam();
            purchaseID = ((OwnedProductVo) purchase).getPurchaseId();
            type = ((OwnedProductVo) purchase).getType();
            orderId = ((OwnedProductVo) purchase).getPaymentId();
            jsonString = ((OwnedProductVo) purchase).getJsonString();
        }
        // Only these three fields go to the verifier; orderId and the JSON go only to the ticket
        // call below.
        HashMap<String, Object> param = new HashMap<>();
        param.put("hgOrderNum", hgOrderNum);
        param.put("purchaseId", purchaseID);
        param.put("type", type);
        Log.d(TAG, "hgOrderNum: " + hgOrderNum);
        Log.d(TAG, "purchaseID: " + purchaseID);
        Log.d(TAG, "type: " + type);
        Log.d(TAG, "JsonString: " + jsonString);
        Log.d(TAG, "orderId: " + orderId);
        // The ticket is sent before verification starts, so it is recorded whatever the verifier
        // later answers.
        DataAnalyzeUtils.sendTicketToServer(context, null, null, orderId, jsonString, "Samsung");
        // The listener gets the verifier's reply string; callers in this file treat exactly
        // "success" as verified.
        SamsungUtil.verifySamsungReceipts(context, param, listener);

    }

    /**
     * Entry point that first checks samsungPayStatusEnable; the two-argument overload does no such
     * check.
     */
    public static void queryPurchasesAsync(final Context context) {
        Logger.d(TAG, "queryPurchasesAsync.getOwnedList.samsung");
        if (false == SamsungUtil.samsungPayStatusEnable(context)){
            Logger.d(TAG, "queryPurchasesAsync.samsung pay status not enable");
            return;
        }

        queryPurchasesAsync(context, false);

    }

    public static void queryPurchasesAsync(final Context context, boolean isLaunchBillingFlow) {
        Logger.d(TAG, "queryPurchasesAsync.getOwnedList.samsung..start");
        try {
            IapHelper iapHelper = getIapHelper(context);
            // "all" asks for owned items of every product type in one call.
            iapHelper.getOwnedList("all", new OnGetOwnedListListener() {
                @Override
                public void onGetOwnedProducts(ErrorVo errorVo, final ArrayList<OwnedProductVo> _ownedList) {
                    Logger.d(TAG, "onGetOwnedProducts is invoked");
                    // error code 0 means no error
                    if (null != errorVo) {
                        // An error code of 0 means the list can be used. A null ErrorVo is handled
                        // like an error: the method returns and no item is handled.
                        if (errorVo.getErrorCode() != 0) {
                            Logger.d(TAG, "onGetOwnedProducts error...ErrorCode [" + errorVo.getErrorCode() + "], ErrorString [" + errorVo.getErrorString() + "], ErrorDetailsString [" + errorVo.getErrorDetailsString() + "]");
                            return;
                        }
                    } else {
                        Logger.d(TAG, "onGetOwnedProducts _errorVO is null");
                        return;
                    }
                    if (null != _ownedList) {
                        Logger.d(TAG, "onGetOwnedProducts _ownedList size: " + _ownedList.size());
                        // Each owned item is verified on its own, with its own listener, so one
                        // item's failure does not stop the others.
                        for (final OwnedProductVo item : _ownedList) {
                            // The ticket is recorded here as received from the SDK;
                            // handleNotifyOrder then sends it again as sent to the server.
                            DataAnalyzeUtils.getTicketFromSDK(context, item.getPaymentId(), item.getJsonString(), null, null, "Samsung");
                            handleNotifyOrder(context, item, new IResultListener() {
                                @Override
                                public void onRet(String result) {
                                    // Any reply other than the exact string "success" is logged as
                                    // an error code and the item is left unconsumed.
                                    if (result.equals("success")) {
                                        if (item.getIsConsumable()) {
                                            // This reads the static field iapHelper, not the local
                                            // variable. Both point to the same object, because
                                            // getIapHelper set the field before the query started.
                                            ThirdSamsung.consumePurchase(iapHelper, item.getPurchaseId(), new OnConsumePurchasedItemsListener() {
                                                @Override
                                                public void onConsumePurchasedItems(ErrorVo errorVo, final ArrayList<ConsumeVo> _consumeList){
                                                    Logger.d(TAG, "onGetOwnedProducts...onConsumePurchasedItems is invoked");
                                                    if (null != errorVo) {
                                                        if (errorVo.getErrorCode() != 0) {
                                                            Logger.d(TAG, "onGetOwnedProducts...consumePurchase error...ErrorCode [" + errorVo.getErrorCode() + "], ErrorString [" + errorVo.getErrorString() + "], ErrorDetailsString [" + errorVo.getErrorDetailsString() + "]");
                                                            return;
                                                        }
                                                    } else {
                                                        Logger.d(TAG, "onGetOwnedProducts...onConsumePurchasedItems _errorVO is null");
                                                        return;
                                                    }
                                                    if (null != _consumeList && !_consumeList.isEmpty()) {
                                                        // Only one purchase id is consumed per call, so only
                                                        // the first status code in the reply is checked; 0
                                                        // means it was consumed.
                                                        if (_consumeList.get(0).getStatusCode() == 0) {
                                                            Logger.d(TAG, "onGetOwnedProducts...consumePurchase success...with Consumable");
                                                        } else {
                                                            Logger.d(TAG, "onGetOwnedProducts...consumePurchase error..._consumeList.StatusCode [" + _consumeList.get(0).getStatusCode() + "]");
                                                        }
                                                    } else {
                                                        Logger.d(TAG, "onGetOwnedProducts...onConsumePurchasedItems _consumeList is null");
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            // Non-consumable items are verified but never
                                            // consumed, so they stay in the owned list.
                                            Logger.d(TAG, "onGetOwnedProducts...consumePurchase success...with Non-Consumable");
                                        }
                                    } else {
                                        Logger.d(TAG, "onGetOwnedProducts...consumePurchase API error...ErrorCode [" + result + "]");
                                    }
                                }
                            });
                        }
                    } else {
                        Logger.d(TAG, "onGetOwnedProducts _ownedList is null");
                        return;
                    }
                }
            });
        } catch (Throwable throwable) {
            // Anything thrown while getting the helper or starting the query is printed and
            // swallowed; the caller is not told.
            throwable.printStackTrace();
        }

    }


}
