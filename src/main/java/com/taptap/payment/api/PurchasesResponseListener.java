/*
 * Delivers a status together with the purchases that are still unfinished, so the caller can pass
 * each one on to be finished.
 */
package com.taptap.payment.api;

import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResult;

import java.util.List;

/** Receives the unfinished purchases of TapPayment.queryUnfinishedPurchaseAsync. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(TapPaymentResult result, List<Purchase> purchases);
}
