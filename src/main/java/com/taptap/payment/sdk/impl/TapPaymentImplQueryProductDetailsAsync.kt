/*
 * Queries product details for the ids in the given params and reports every outcome through the
 * listener instead of throwing. It builds a request from the ids, the optional client id and the
 * logged-in user's open id, then sends it through the shared PaymentNet client. After the request
 * starts, the outcome is recorded with the performance tracker. A body that does not parse as a
 * success is read again as a failure body and mapped to an ErrorCode. Failures become
 * PaymentException, which the outer catch turns into an error callback with both lists null.
 */
package com.taptap.payment.sdk.impl

import android.text.TextUtils
import android.util.Log
import com.taptap.payment.api.ProductDetailsResponseListener
import com.taptap.payment.api.QueryProductDetailsParams
import com.taptap.payment.api.bean.TapPaymentResponseCode
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.PRODUCT_DETAIL
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.serializer

@OptIn(ExperimentalSerializationApi::class)
internal suspend fun tapPaymentImplQueryProductDetailsAsync(
    params: QueryProductDetailsParams?,
    listener: ProductDetailsResponseListener?,
    clientId: String?,
) {
    // A null params or a null product list also gives null here, so the check below treats missing
    // and empty input alike: one ERROR callback and no network call.
    val ids = params?.productList?.map { it.productId }?.toTypedArray()
    if (ids.isNullOrEmpty()) {
        val err = "ids is null or empty"
        Log.e("TapPaymentImpl", err)
        listener?.onProductDetailsResponse(
            TapPaymentResult(TapPaymentResponseCode.ERROR, err),
            null,
            null,
        )
        return
    }
    try {
        val path: PaymentNet.CONFIG.URLPath = PaymentNet.CONFIG.PRODUCTS.QUERY
        val request = PRODUCT_DETAIL.QUERY.REQUEST()
        request.ids = ids.toList()
        // The client id and open id are set only when non-empty; otherwise those fields keep the
        // values the REQUEST constructor gave them.
        if (!TextUtils.isEmpty(clientId)) {
            request.clientId = clientId ?: ""
        }
        val openId = TapSDKManager.loginUser?.openId
        if (!TextUtils.isEmpty(openId)) {
            request.openUserId = openId ?: ""
        }
        val encodedPath = path.encodedPath
        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
        // This stays -1 until a response arrives, so a failure before any response is tracked with
        // status -1 and size 0.
        var statusCode = -1

        val httpResponse: HttpResponse = try {
            val client = PaymentNet.client
            val url = path.encodedPath
            // Request fields are sent as query parameters, with dots in keys replaced by underscores
            val fields = Properties.encodeToStringMap(
                Properties.serializersModule.serializer<PRODUCT_DETAIL.QUERY.REQUEST>(),
                request
            )
            // Properties flattens list and nested fields into dotted keys, so a list property
            // holding two ids yields keys ending in .0 and .1, which are sent ending in _0 and _1;
            // each value is wrapped in a one-element list.
            val parameters = parametersOf(
                fields.map { (key, value) -> key.replace(".", "_") to listOf(value) }.toMap()
            )
            // With encodeInQuery set to true, Ktor puts the parameters in the URL query string of
            // a GET request rather than in a form body.
            client.submitForm(url, parameters, true) {}
        } catch (e: Throwable) {
            report(e)
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, "NETWORK_ERROR", encodedPath, 0L, statusCode
            )
            // Any failure while encoding or sending, including the Properties step above, surfaces
            // as NETWORK_ERROR.
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }

        val success = try {
            // The status is captured before parsing, so each later tracking call carries the real
            // HTTP code.
            statusCode = httpResponse.status.value
            val body = httpResponse.body<RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE>>()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                true, "", encodedPath, httpResponse.readBytes().size.toLong(), statusCode
            )
            body
        } catch (e: JsonConvertException) {
            report(e)
            // The success body could not be parsed, so read the response as a failure
            val error: ERROR = try {
                httpResponse.body<RESPONSE.FAILED>().data
            } catch (e: JsonConvertException) {
                ERROR().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    description =
                        "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (e: Throwable) {
                report(e)
                ERROR().apply {
                    message = "UNKNOWN"
                    description = e.message ?: "Unknown Exception"
                }
            }
            // For business_code_error the numeric code is looked up, and a null from fromInt falls
            // back to NETWORK_ERROR. If the lookup throws IllegalArgumentException, the fallback
            // below sends business_code_error to INTERNAL_SERVER_ERROR instead.
            val code: ErrorCode = try {
                when (error.error) {
                    "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            } catch (e: IllegalArgumentException) {
                report(e)
                when (error.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            if (error.error == null) {
                error.error = ""
            } else {
                error.error = error.error + ": "
            }
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, code.name, encodedPath, httpResponse.readBytes().size.toLong(), statusCode
            )
            // This is thrown from a catch block, so the sibling Throwable catch below does not
            // intercept it; it reaches the outer PaymentException handler with the mapped code.
            throw PaymentException(code, error.message)
        } catch (e: Throwable) {
            // Any other failure while reading the success body is tracked and reported as
            // NETWORK_ERROR.
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, "NETWORK_ERROR", encodedPath, httpResponse.readBytes().size.toLong(), statusCode
            )
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }

        // A success body without data throws here; the outer Throwable catch turns that into an
        // ERROR callback, even though success was already tracked.
        val response = success.data!!
        val list = response.list.map { it.to() }
        Log.d(
            "TapPaymentImpl", "code==ok, queryProductDetailsAsync result: $list"
        )
        // With a null listener the query still runs and its result is dropped.
        listener?.onProductDetailsResponse(
            TapPaymentResult(TapPaymentResponseCode.OK),
            list,
            response.unavailableProductIds
        )
    } catch (e: PaymentException) {
        Log.e("TapPaymentImpl", "PaymentException ${e.code} ${e.message}")
        report(e)
        listener?.onProductDetailsResponse(
            e.to(),
            null,
            null,
        )
    } catch (t: Throwable) {
        Log.e("TapPaymentImpl", "Throwable ${t.message}")
        t.printStackTrace()
        listener?.onProductDetailsResponse(
            TapPaymentResult(TapPaymentResponseCode.ERROR, t.message),
            null,
            null,
        )
        // The report comes after the listener call, so if the listener throws, the report is
        // skipped and the exception reaches the caller.
        report(t)
    }
}
