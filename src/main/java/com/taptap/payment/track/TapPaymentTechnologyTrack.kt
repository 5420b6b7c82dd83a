/*
 * Sends technical payment events through TrackManager.technical and keeps the start times their
 * durations need: per-path network starts, the session start, the named marks of one payment and
 * the start of an order confirmation. Each duration is elapsedRealtime minus its stored start.
 * Where a start may be missing, the network and payment durations send -1 instead. The method and
 * provider setters write into the shared common map, so they shape every event of both tracks sent
 * after them, until TrackManager.reset.
 */
package com.taptap.payment.track

import android.os.SystemClock

/** Technical track of the payment: network performance, session and payment durations. */
object TapPaymentTechnologyTrack {
    /**
     * Keyed by URL path, so two overlapping requests to the same path share one entry and the
     * later start replaces the earlier.
     */
    private val networkStart = java.util.concurrent.ConcurrentHashMap<String, Long>()

    fun startNetWorkPerformance(urlPath: String) {
        networkStart[urlPath] = SystemClock.elapsedRealtime()
    }

    fun sendNetWorkPerformanceResult(success: Boolean, resultCode: String, urlPath: String, resultSize: Long, httpCode: Int) {
        // remove takes the start away, so a second result for the same path without a new start
        // sends -1.
        val start = networkStart.remove(urlPath)
        TrackManager.technical(
            "network_performance", mapOf(
                "success" to success, "error_code" to resultCode, "url_path" to urlPath,
                "size" to resultSize, "http_code" to httpCode,
                "duration" to (start?.let { SystemClock.elapsedRealtime() - it } ?: -1L)
            )
        )
    }

    /**
     * Sets the start that sessionEndTime measures from; without this call that duration counts
     * from zero, that is from device boot.
     */
    fun paymentStart(sessionId: String) {
        SessionDuration.start = SystemClock.elapsedRealtime()
        TrackManager.technical("payment_start", mapOf("session_id" to sessionId))
    }

    fun setAppId(appId: String) {
        TrackManager.common["app_id"] = appId
    }

    fun setOrderId(orderId: String) {
        TrackManager.common["order_id"] = orderId
    }

    fun destroy() {
        TrackManager.technical("payment_destroy", emptyMap())
    }

    object SessionDuration {
        /**
         * Internal so that paymentStart above can set it.
         */
        internal var start = 0L

        fun setMethod(method: String?) {
            TrackManager.common["method"] = method ?: ""
        }

        fun setProvider(provider: String?) {
            TrackManager.common["provider"] = provider ?: ""
        }

        /**
         * Leaves start as it is, so two calls send two growing durations from the same start.
         */
        fun sessionEndTime(endType: String, reason: String) {
            TrackManager.technical(
                "session_duration", mapOf(
                    "end_type" to endType, "reason" to reason,
                    "duration" to SystemClock.elapsedRealtime() - start
                )
            )
        }
    }

    object PaymentDuration {
        /**
         * Cleared by end, so the marks belong to one payment at a time.
         */
        private val marks = mutableMapOf<String, Long>()

        private fun mark(name: String) {
            marks[name] = SystemClock.elapsedRealtime()
            // The mark name becomes part of the action: mark("open_url") sends
            // payment_duration_open_url.
            TrackManager.technical("payment_duration_$name", emptyMap())
        }

        fun createOrderStartTime() = mark("create_order_start")
        fun openUrlTime() = mark("open_url")
        fun returnUrlTime() = mark("return_url")
        fun confirmPurchaseRequestTime() = mark("confirm_purchase_request")
        fun confirmPurchaseResponseTime() = mark("confirm_purchase_response")

        fun setPaymentMethod(method: String?, provider: String?) {
            TrackManager.common["method"] = method ?: ""
            TrackManager.common["provider"] = provider ?: ""
        }

        fun setBrainIntentType(type: String) {
            TrackManager.common["braintree_intent_type"] = type
        }

        fun endType(type: String, reason: String) = end(type, reason)

        fun succeed() = end("succeed", "")

        /**
         * A null type sends end_type "error", and a null error sends an empty reason.
         */
        fun error(type: String?, error: Throwable?) = end(type ?: "error", error?.message ?: "")

        private fun end(type: String, reason: String) {
            // The duration counts only from createOrderStartTime; without that mark it is -1.
            val start = marks["create_order_start"]
            TrackManager.technical(
                "payment_duration", mapOf(
                    "end_type" to type, "reason" to reason,
                    "duration" to (start?.let { SystemClock.elapsedRealtime() - it } ?: -1L)
                )
            )
            // Clears every mark so the next payment cannot measure from an old create_order_start.
            marks.clear()
        }
    }

    object ConfirmPayment {
        /**
         * Zero until confirmOrderStart, so an earlier error measures from device boot.
         */
        private var start = 0L

        fun setPaymentMethod(method: String, provider: String) {
            TrackManager.common["method"] = method
            TrackManager.common["provider"] = provider
        }

        fun confirmOrderStart() {
            start = SystemClock.elapsedRealtime()
            TrackManager.technical("confirm_order_start", emptyMap())
        }

        fun doubleCheckStart() {
            TrackManager.technical("confirm_double_check_start", emptyMap())
        }

        /**
         * A Throwable reason gives its message; a Throwable with no message, or any other value,
         * gives toString; null gives an empty string.
         */
        fun error(isFirst: Boolean, reason: Any?, errorCode: String) {
            TrackManager.technical(
                "confirm_payment", mapOf(
                    "is_first" to isFirst, "error_code" to errorCode,
                    "reason" to ((reason as? Throwable)?.message ?: reason?.toString() ?: ""),
                    "duration" to SystemClock.elapsedRealtime() - start
                )
            )
        }
    }
}
