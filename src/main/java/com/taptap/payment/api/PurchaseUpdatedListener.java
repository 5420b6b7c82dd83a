package com.taptap.payment.api;

import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResult;

/** Receives the end of a billing flow started by TapPayment.launchBillingFlow. */
public interface PurchaseUpdatedListener {
    void onPurchaseUpdated(TapPaymentResult result, Purchase purchase);
}
