/*
 * Holds the purchase page's state: the checkout response and its payment methods, the chosen
 * method index, and the status of the current purchase. A checkout call fetches the checkout
 * response, or reuses it while a purchase is running, caches its methods in channels and converts
 * it to a PaymentItem list. A pay call starts PaymentManager.pay on the main dispatcher. Its
 * listener callbacks store the order and each resulting status in savePurchaseStatus and also emit
 * that status on purchaseStateChangeEvent. normalMethodPay picks its method from channels, so it
 * only pays after a checkout has filled them and currentPaymentMethodIndex points into them.
 */
package com.taptap.payment.sdk.model

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.OtherException
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.CHECKOUTV2
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.entity.PaymentCheckOutResponseConvert
import com.taptap.payment.sdk.net.entity.PaymentItem
import com.taptap.payment.sdk.net.entity.PurchaseStatusEnum
import com.taptap.payment.sdk.payments.PaymentManager
import com.taptap.payment.sdk.widget.LoadingWidget
import com.taptap.payment.track.TapPaymentTechnologyTrack
import java.text.ParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class PurchasePageViewModel : ViewModel() {

    var productId: String? = null

    var purchase: PURCHASE? = null

    var response: CHECKOUTV2.RESPONSE? = null
    var extra: String = ""

    var quantity: Int = 1

    var channels: List<METHOD> = emptyList()//缓存渠道列表
    /**
     * The value -1 means no method is chosen, and getPayMethod then returns null.
     */
    var currentPaymentMethodIndex: MutableStateFlow<Int> = MutableStateFlow(-1)

    val paymentManager: PaymentManager = PaymentManager()

    /**
     * Keeps the latest status so it can still be read when an emitted event had no collector;
     * checkout(id) checks it to avoid refetching during a purchase.
     */
    var savePurchaseStatus: PurchaseStatusEnum = PurchaseStatusEnum.Init
    var savedRestoreData: MutableList<PaymentItem> = mutableListOf()

    /**
     * With no replay and one extra slot that drops the oldest value, tryEmit never fails. A slow
     * collector sees only the newest status, and a status emitted while nothing collects is lost.
     */
    var purchaseStateChangeEvent =
        MutableSharedFlow<PurchaseStatusEnum>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    var pageSate: MutableStateFlow<LoadingWidget.PageState> =
        MutableStateFlow(LoadingWidget.PageState.Loading)

    /**
     * Caches the response and its methods before converting, so later pay calls use this
     * response's price and getPayMethod indexes into these methods.
     */
    private fun handleCheckout(response: CHECKOUTV2.RESPONSE): List<PaymentItem>? {
        this.response = response
        channels = response.methods
        return PaymentCheckOutResponseConvert.convert(response)
    }

    private fun pay(paymentMethod: METHOD?) {
        if (paymentMethod == null) return
        viewModelScope.launch(Dispatchers.Main) {
            TapPaymentTechnologyTrack.SessionDuration.apply {
                setMethod(paymentMethod.method)
                setProvider(paymentMethod.provider)
            }
            TapPaymentTechnologyTrack.PaymentDuration.apply {
                createOrderStartTime()
                setPaymentMethod(paymentMethod.method, paymentMethod.provider)
            }
            // The status is set and emitted before the order is created, so the page shows
            // processing at once.
            val startStatus = PurchaseStatusEnum.PurchaseProcessing
            savePurchaseStatus = startStatus
            purchaseStateChangeEvent.tryEmit(startStatus)
            // A null productId is sent as an empty string, and a missing checkout response is sent
            // as a default PRICE.
            paymentManager.pay(
                productId ?: "",
                paymentMethod,
                response?.price ?: PRICE(),
                extra,
                object : PaymentManager.Listener {
                    override fun onCreate(purchase: PURCHASE, channel: METHOD) {
                        TapPaymentTechnologyTrack.setOrderId(purchase.id)
                        // Stores the created order on the view model so the page can read it after
                        // the callback.
                        this@PurchasePageViewModel.purchase = purchase
                    }

                    override fun onFinally(
                        purchase: PURCHASE?,
                        channel: METHOD,
                        error: Throwable?
                    ) {
                    }

                    override fun onSuccessful(purchase: PURCHASE, channel: METHOD) {
                        val status = PurchaseStatusEnum.PurchaseSucceed(purchase, channel)
                        savePurchaseStatus = status
                        purchaseStateChangeEvent.tryEmit(status)
                    }

                    override fun onFailure(
                        purchase: PURCHASE?,
                        channel: METHOD,
                        error: Throwable
                    ) {
                        // Parse and payment errors pass through unchanged. Any other error, for
                        // example an IOException, is reported as an OtherException with
                        // NETWORK_ERROR and its message, or an empty string if it has none.
                        val exception = if (error is ParseException || error is PaymentException) {
                            error
                        } else {
                            OtherException(
                                ErrorCode.NETWORK_ERROR,
                                error.message ?: ""
                            )
                        }
                        val status = PurchaseStatusEnum.PurchaseError(
                            exception,
                            channel
                        )
                        savePurchaseStatus = status
                        purchaseStateChangeEvent.tryEmit(status)
                    }
                })
        }
    }

    suspend fun checkout(id: String, quantity: Int): List<PaymentItem>? {
        return handleCheckout(PaymentNet.checkout(id, quantity))
    }

    suspend fun checkout(id: String): List<PaymentItem>? {
        // While a purchase is processing, the cached response is reused instead of fetched again.
        // With no cached response, or if conversion gives null, an empty list is returned.
        if (savePurchaseStatus == PurchaseStatusEnum.PurchaseProcessing) {
            response?.let {
                return handleCheckout(it) ?: listOf()
            }
            return listOf()
        } else {
            return handleCheckout(PaymentNet.checkout(id))
        }
    }

    fun getPayMethod() = channels.getOrNull(currentPaymentMethodIndex.value)


    fun newCardMethodPay(paymentMethod: METHOD.STRIPE.NEW) {
        pay(paymentMethod)
    }

    fun normalMethodPay() {
        val payMethod = getPayMethod()
        // Example: with the index still -1, getPayMethod returns null, isEmpty(null) is true, and
        // nothing is paid. Methods named "stripe" are also skipped here; the only other route to
        // pay is newCardMethodPay.
        if (TextUtils.isEmpty(payMethod?.method) || payMethod?.method == "stripe") {
            return
        }
        pay(payMethod)
    }
}
