/*
 * The status and the finished purchase arrive together, so one handler can match each outcome to
 * its purchase.
 */
package com.taptap.payment.api;

import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResult;

/** Receives the result of TapPayment.finishPurchaseAsync. */
public interface FinishPurchaseResponseListener {
    void onFinishPurchaseResponse(TapPaymentResult result, Purchase purchase);
}
