/*
 * Serves the payment interface: product queries, unfinished-purchase queries and purchase
 * finishing each run in a new coroutine on the IO dispatcher, while purchases open an activity.
 * launchBillingFlow resets tracking, makes a session id and records start events, then checks its
 * inputs. Bad input ends the session with a parameter error. Good input builds an explicit intent
 * carrying the product id, quantity and account id, plus an optional binder callback. Each
 * callback method ends the tracked session with its code and then forwards the outcome to the
 * listener, so the return value only says whether the launch was attempted.
 */
package com.taptap.payment.sdk.impl

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.taptap.payment.api.BillingFlowParams
import com.taptap.payment.api.FinishPurchaseParams
import com.taptap.payment.api.FinishPurchaseResponseListener
import com.taptap.payment.api.ITapPayment
import com.taptap.payment.api.ProductDetailsResponseListener
import com.taptap.payment.api.PurchaseUpdatedListener
import com.taptap.payment.api.PurchasesResponseListener
import com.taptap.payment.api.QueryProductDetailsParams
import com.taptap.payment.api.bean.Purchase
import com.taptap.payment.api.bean.TapPaymentResponseCode
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.ipc.IPayCallback
import com.taptap.payment.track.TapPaymentBusinessTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.payment.track.TrackManager
import com.taptap.payment.track.TrackSessionCreator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TapPaymentImpl : ITapPayment {

    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    ) {
        // The caller gets no return value; the query runs in a scope tied to no lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            tapPaymentImplQueryProductDetailsAsync(params, listener, clientId)
        }
    }

    override fun launchBillingFlow(
        activity: Activity?,
        params: BillingFlowParams?,
        listener: PurchaseUpdatedListener?
    ): TapPaymentResult {
        // Runs before any validation, so even a rejected call opens a tracked session and then
        // closes it.
        TrackManager.reset()
        val sId = TrackSessionCreator.createSessionId()
        // The start event is sent even when params or product details are null.
        TapPaymentBusinessTrack.paymentStart(
            params?.productDetailsParams?.productDetails?.productId ?: "", sId
        )
        TapPaymentTechnologyTrack.paymentStart(sId)
        if (activity == null) {
            TapPaymentTechnologyTrack.SessionDuration.sessionEndTime(
                "PAYMENT_PARAMS_ERROR",
                "activity is null"
            )
            return TapPaymentResult(TapPaymentResponseCode.ERROR, "activity is null")
        }
        // The return inside this block leaves the function, so the code after it runs only when
        // params or productDetailsParams is null.
        params?.productDetailsParams?.let {
            val productDetails = it.productDetails
            val intent = Intent()
            // Addressed by class name in the caller's own package, so startActivity can only
            // resolve it if the host app declares that activity.
            val cls = ComponentName(
                activity.packageName,
                "com.taptap.payment.sdk.activity.PaymentActivity"
            )
            intent.component = cls
            intent.putExtra("lang", "")
            intent.putExtra("productId", productDetails.productId)
            // Quantity is always 1, whatever the params hold.
            intent.putExtra("quantity", 1)
            intent.putExtra("extra", params.obfuscatedAccountId)

            // With no listener no binder is attached, so the purchase outcome has nowhere to go.
            listener?.let { it ->
                // Passed to PaymentActivity so it can report the purchase result back to the caller
                val binder = object : IPayCallback.Stub() {
                    // Closes the session with the result's own code, and the listener receives no
                    // purchase.
                    override fun onError(result: TapPaymentResult, msg: String?) {
                        TapPaymentTechnologyTrack.SessionDuration.sessionEndTime(
                            result.responseCode.name,
                            "error: ${result.debugMessage}",
                        )
                        it.onPurchaseUpdated(result, null)
                    }

                    override fun onCancel(extra: String?) {
                        TapPaymentTechnologyTrack.SessionDuration.sessionEndTime(
                            TapPaymentResponseCode.USER_CANCELED.name,
                            "User canceled",
                        )
                        it.onPurchaseUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.USER_CANCELED
                            ), null
                        )
                    }

                    // The purchase may be null and is passed on as received.
                    override fun onFinish(purchase: Purchase?, extra: String?) {
                        TapPaymentTechnologyTrack.SessionDuration.sessionEndTime(
                            TapPaymentResponseCode.OK.name,
                            "success"
                        )
                        it.onPurchaseUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.OK
                            ), purchase
                        )
                    }
                }
                val bunlde = Bundle()
                // A binder carried in the intent's extras lets the payment activity call back into
                // this process object.
                bunlde.putBinder("callback", binder.asBinder())
                intent.putExtras(bunlde)
            }
            // Posted to the main thread, so OK is returned before the activity actually starts.
            MainScope().launch {
                activity.startActivity(intent)
            }
            return TapPaymentResult(TapPaymentResponseCode.OK)
        }
        TapPaymentTechnologyTrack.SessionDuration.sessionEndTime(
            "PAYMENT_PARAMS_ERROR",
            "productDetailsParams is null",
        )
        return TapPaymentResult(TapPaymentResponseCode.ERROR, "unknow error")
    }

    override fun queryUnfinishedPurchaseAsync(
        clientId: String,
        listener: PurchasesResponseListener?
    ) {
        MainScope().launch(Dispatchers.IO) {
            // The package qualifier makes the call resolve to the top-level function of the same
            // name rather than to this member.
            com.taptap.payment.sdk.impl.queryUnfinishedPurchaseAsync(listener, clientId)
        }
    }

    override fun finishPurchaseAsync(
        params: FinishPurchaseParams?,
        listener: FinishPurchaseResponseListener?
    ) {
        MainScope().launch(Dispatchers.IO) {
            com.taptap.payment.sdk.impl.finishPurchaseAsync(params, listener)
        }
    }

    private fun init() {
    }

    override fun getPaymentRegionSync(): String {
        return ""
    }
}
