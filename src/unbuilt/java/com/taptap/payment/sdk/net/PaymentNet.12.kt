package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.REGIONS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

internal class PaymentNet {

    object regions {
        /**
         * Returns only when the body decodes as a success envelope; every other outcome throws
         * PaymentException with NETWORK_ERROR or a code mapped from the server error.
         */
        suspend fun update(region: String): REGIONS.UPDATE.RESPONSE = CONFIG.REGIONS.UPDATE.let {
            REGIONS.UPDATE.REQUEST().also { request ->
                request.region = region
            }.let { request ->
                val url = it.encodedPath

                // Stays -1 when the request itself throws, so tracking can tell "no response" from
                // a real HTTP status.
                var status = -1

                // 质量统计--接口开始
                TapPaymentTechnologyTrack.startNetWorkPerformance(url)
                val response = try {
                    // Properties flattens nested fields into dotted keys, which are sent with
                    // underscores, e.g. "a.b" becomes "a_b".
                    client.submitForm(
                        url = url,
                        formParameters = parametersOf(Properties.encodeToStringMap(request).map { (k, v) -> k.replace(".", "_") to listOf(v) }
                            .toMap()),
                    )
                } catch (e: Throwable) {
                    // No response exists here, so the tracked size is 0 and the status is still
                    // -1.
                    e.report()
                    // 质量统计--收到结果
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        ErrorCode.NETWORK_ERROR.name,
                        url,
                        0L,
                        status,
                    )
                    throw PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        e.message ?: "Unknown Exception"
                    )
                }

                status = response.status.value

                val data = try {
                    response.body<RESPONSE.SUCCESS<REGIONS.UPDATE.RESPONSE>>().let {
                        // 质量统计--收到结果
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            true,
                            "",
                            url,
                            response.readBytes().size.toLong(),
                            status,
                        )
                        // Non-local return out of update, so code after this try runs only on
                        // failure. A null data throws here and is caught below as NETWORK_ERROR.
                        return it.data!!
                    }
                } catch (e: JsonConvertException) {
                    // Not a success envelope, so try the failed envelope next.
                    e.report()
                    try {
                        response.body<RESPONSE.FAILED>().data
                    } catch (e: JsonConvertException) {
                        // Neither envelope matched, so build a local error and treat it as
                        // INTERNAL_SERVER_ERROR.
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } catch (e: Throwable) {
                        e.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = e.message ?: "Unknown Exception"
                        }
                    }
                } catch (e: Throwable) {
                    // 质量统计--收到结果
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        ErrorCode.NETWORK_ERROR.name,
                        url,
                        response.readBytes().size.toLong(),
                        status,
                    )
                    throw PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        e.message ?: "Unknown Exception"
                    )
                }

                var errorCode = try {
                    when (data.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(data.code) ?: ErrorCode.NETWORK_ERROR
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // The fallback mapping has no business_code_error case, so that error becomes
                    // INTERNAL_SERVER_ERROR.
                    e.report()
                    when (data.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                data.error = (data.error?.let { "$it: " } ?: "")
                // 质量统计--收到结果
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    url,
                    response.readBytes().size.toLong(),
                    status,
                )

                throw PaymentException(
                    errorCode,
                    data.message,
                )
            }
        }

    }

    object ordersV2 {

    }

}
