/*
 * Confirms that a purchase has been paid by asking the payment once. If the order is not yet paid
 * or completed, it shows a confirmation dialog so the user can trigger a second check or cancel.
 * confirmPaid is the entry point: it hands a CompletableDeferred to retryConfirmPurchase and then
 * suspends until that deferred is completed. The dialog callbacks complete it from coroutines
 * launched in the class-wide IO scope. Each outcome, including the null-context path, completes
 * the deferred with a Result rather than throwing, and tracking events are sent on every branch.
 */
package com.taptap.payment.sdk.payments

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.page.ConfirmPaymentDialog
import com.taptap.payment.track.TapPaymentBusinessTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ConfirmPaymentManager(private val context: Context?) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Runs the second confirmation attempt. It never returns a value itself but must complete
     * deferred on every path, since confirmPaid is suspended on it.
     */
    private fun retryConfirmPurchase(
        payment: IPayment<*>,
        purchaseId: String?,
        deferred: CompletableDeferred<Result<PURCHASE>>,
    ) {
        TapPaymentTechnologyTrack.ConfirmPayment.doubleCheckStart()
        // The dialog is built only when a context exists; the first callback handles the confirm
        // button and the second handles the cancel button.
        val dialog = context?.let { context ->
            ConfirmPaymentDialog(context, { v ->
                TapPaymentBusinessTrack.StatusPage.clickConfirmDialogSureButton(purchaseId)
                scope.launch {
                    runCatching { payment.confirmPaid(purchaseId.orEmpty()) }.mapCatching {
                        if (it.state == PURCHASE.State.PAID || it.state == PURCHASE.State.COMPLETED) {
                            deferred.complete(Result.success(it))
                        } else {
                            // States ranked at or above PAID that are neither PAID nor COMPLETED
                            // count as a status error rather than as unpaid.
                            if (it.state >= PURCHASE.State.PAID) {
                                val error =
                                    "Confirm Purchase status error, status:${it.state.code}"
                                TapPaymentTechnologyTrack.ConfirmPayment.error(
                                    false,
                                    error,
                                    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.toString()
                                )
                                // The exception is caught by mapCatching and reaches onFailure
                                // below, so the caller receives the generic "confirm order failed"
                                // message, not this one.
                                throw PaymentException(
                                    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR,
                                    "Your order has not been completed yet"
                                )
                            } else {
                                TapPaymentTechnologyTrack.ConfirmPayment.error(
                                    false,
                                    "order is not paid",
                                    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.toString()
                                )
                                deferred.complete(
                                    Result.failure(
                                        PaymentException(
                                            ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR,
                                            "Your order has not been completed yet"
                                        )
                                    )
                                )
                            }
                        }
                    }.onFailure { e ->
                        TapPaymentTechnologyTrack.ConfirmPayment.error(
                            false,
                            e.message ?: "double confirm payment error",
                            ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.toString()
                        )
                        // Covers both a failed network check and the status error thrown above.
                        deferred.complete(
                            Result.failure(
                                PaymentException(
                                    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR,
                                    "confirm order failed"
                                )
                            )
                        )
                    }
                }
            }, {
                TapPaymentBusinessTrack.StatusPage.clickConfirmDialogCancelButton(purchaseId)
                TapPaymentTechnologyTrack.ConfirmPayment.error(
                    false,
                    "confirm order failed, user cancel",
                    ErrorCode.PAYMENT_CANCEL.toString()
                )
                // The caller is released before the order is closed, so it does not wait on the
                // close request.
                deferred.complete(
                    Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_CANCEL,
                            "confirm order failed, user cancel"
                        )
                    )
                )
                // Closing the order is best effort; runCatching drops any failure and the result
                // is not reported.
                scope.launch {
                    runCatching {
                        PaymentNet.ordersV2.close(purchaseId.orEmpty())
                    }
                }
            })
        }

        if (dialog != null) {
            dialog.show()
            TapPaymentBusinessTrack.StatusPage.viewConfirmPaymentDialog(purchaseId)
        } else {
            TapPaymentTechnologyTrack.ConfirmPayment.error(
                isFirst = false,
                reason = "confirm order failed, context is null",
                errorCode = ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.toString()
            )
            // Without a context no dialog can be shown, so the deferred is failed at once to keep
            // confirmPaid from waiting forever.
            deferred.complete(
                Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR,
                        "confirm order failed, context is null"
                    )
                )
            )
        }
    }

    /**
     * Returns success only when the purchase is PAID or COMPLETED on the first or second check;
     * every other outcome is a failure carrying a PaymentException.
     */
    suspend fun confirmPaid(
        payment: IPayment<*>,
        purchaseId: String?,
        method: METHOD?
    ): Result<PURCHASE> {
        TapPaymentTechnologyTrack.ConfirmPayment.confirmOrderStart()
        TapPaymentTechnologyTrack.ConfirmPayment.setPaymentMethod(
            method?.method ?: "",
            method?.provider ?: ""
        )
        val deferred = CompletableDeferred<Result<PURCHASE>>()
        // Rejected before the deferred is used, so no dialog appears for a missing or empty id.
        if (TextUtils.isEmpty(purchaseId)) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR, "confirm order failed, purchaseId is empty"
                )
            )
        }
        runCatching { payment.confirmPaid(purchaseId.orEmpty()) }.mapCatching {
            if (it.state == PURCHASE.State.PAID || it.state == PURCHASE.State.COMPLETED) {
                // runCatching and mapCatching are inline, so this return leaves confirmPaid
                // directly without awaiting the deferred.
                return Result.success(it)
            }
            // Here the numeric codes decide the logged reason: a code below PAID's is logged as
            // unpaid, and any other code as a status error; both then retry.
            if (it.state.code < PURCHASE.State.PAID.code) {
                TapPaymentTechnologyTrack.ConfirmPayment.error(
                    isFirst = true,
                    reason = "order is not paid",
                    errorCode = ErrorCode.PAYMENT_FAILED.toString()
                )
            } else {
                TapPaymentTechnologyTrack.ConfirmPayment.error(
                    isFirst = true,
                    reason = "Confirm Purchase status error, status:${it.state.code} ",
                    errorCode = ErrorCode.PAYMENT_FAILED.toString()
                )
            }
            retryConfirmPurchase(payment, purchaseId, deferred)
        }.onFailure {
            TapPaymentTechnologyTrack.ConfirmPayment.error(
                isFirst = true,
                reason = it.message ?: "first confirm payment error",
                errorCode = ErrorCode.PAYMENT_FAILED.toString()
            )
            retryConfirmPurchase(payment, purchaseId, deferred)
        }
        // Suspends until a dialog button or the null-context path completes the deferred.
        return deferred.await()
    }
}
