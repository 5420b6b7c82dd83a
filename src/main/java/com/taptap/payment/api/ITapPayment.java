/*
 * Declares the payment calls: the product, unfinished-purchase and finish calls answer through
 * listeners, launchBillingFlow returns a result at once and the purchase later, and the region
 * call is synchronous.
 */
package com.taptap.payment.api;

import android.app.Activity;

import com.taptap.payment.api.bean.TapPaymentResult;

/** The calls that TapPayment hands on to the SDK implementation. */
public interface ITapPayment {

    void queryProductDetailsAsync(QueryProductDetailsParams params, String clientId, ProductDetailsResponseListener listener);

    TapPaymentResult launchBillingFlow(Activity activity, BillingFlowParams params, PurchaseUpdatedListener listener);

    void queryUnfinishedPurchaseAsync(String clientId, PurchasesResponseListener listener);

    void finishPurchaseAsync(FinishPurchaseParams params, FinishPurchaseResponseListener listener);

    String getPaymentRegionSync();
}
