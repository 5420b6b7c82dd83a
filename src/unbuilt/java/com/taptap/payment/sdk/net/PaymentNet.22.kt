package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {
    object ordersV2 {
        suspend fun get(id: String): ORDERS.GET.RESPONSE {
            val path = CONFIG.ORDERSV2.GET
            val body = ORDERS.GET.REQUEST().apply {
                this.id = id
            }
            val canonicalPath = path.encodedPath
            // Timing is keyed by the encoded path, and each exit below reports its result under
            // the same path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(canonicalPath)
            var callSize: Long = 0
            // Stays -1 when no response arrives, and is reported that way.
            var code: Int = -1
            var resp: HttpResponse
            try {
                // Request fields go into the query string; dots in keys become underscores
                resp = client.submitForm(
                    path.encodedPath,
                    parametersOf(
                        Properties.Default.encodeToStringMap(body).map { (k, v) ->
                            k.replace(".", "_") to listOf(v)
                        }.toMap()
                    ),
                    encodeInQuery = true
                )
            } catch (e: Throwable) {
                e.report()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    errorMsg = "NETWORK_ERROR",
                    canonicalPath,
                    0,
                    code
                )
                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    msg = e.message ?: "Unknown Exception"
                )
            }
            // Only a JsonConvertException leaves an ERROR here. A parsed success returns from the
            // function, and any other failure is rethrown as NETWORK_ERROR.
            val res: ERROR = try {
                code = resp.status.value
                // The response is parsed first as a success envelope. If that conversion fails,
                // the same response is parsed again below as a failure envelope.
                val json: RESPONSE.SUCCESS<ORDERS.GET.RESPONSE> = resp.body()
                callSize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = true,
                    errorMsg = "",
                    canonicalPath,
                    callSize,
                    code
                )
                // A null data field throws here and is handled by the Throwable branch, so the
                // caller sees NETWORK_ERROR.
                return json.data!!
            } catch (e: JsonConvertException) {
                e.report()
                try {
                    resp.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither envelope matched, so a local error is built instead of the server's.
                    ERROR().apply {
                        this.message = "INTERNAL_SERVER_ERROR"
                        this.description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.description = e.message ?: "Unknown Exception"
                    }
                }
            } catch (e: Throwable) {
                callSize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    errorMsg = "NETWORK_ERROR",
                    canonicalPath,
                    callSize,
                    code
                )
                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    msg = e.message ?: "Unknown Exception"
                )
            }
            var errorCode: ErrorCode
            try {
                errorCode = when (res.error) {
                    "business_code_error" -> {
                        // A business code that fromInt does not know falls back to NETWORK_ERROR.
                        ErrorCode.fromInt(res.code) ?: ErrorCode.NETWORK_ERROR
                    }

                    "access_denied" -> {
                        ErrorCode.NOT_LOGIN
                    }

                    "invalid_time" -> {
                        ErrorCode.TIME_NOT_SYNC
                    }

                    else -> {
                        ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
            } catch (e: IllegalArgumentException) {
                e.report()
                errorCode = when (res.error) {
                    "access_denied" -> {
                        ErrorCode.NOT_LOGIN
                    }

                    "invalid_time" -> {
                        ErrorCode.TIME_NOT_SYNC
                    }

                    else -> {
                        ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
            }
            // After this, res.error is a prefix such as "access_denied: " or empty, not the raw
            // error code.
            res.error = if (res.error == null) "" else res.error + ": "
            callSize = resp.readBytes().size.toLong()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                success = false,
                errorMsg = errorCode.name,
                canonicalPath,
                callSize,
                code
            )
            throw PaymentException(
                code = errorCode,
                msg = res.message
            )
        }
    }

}
