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
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.serializer
import kotlinx.serialization.properties.Properties

internal open class PaymentNet {

  internal object ordersV2 {
    /**
     * ORDER_NOT_APPROVED is passed as the fallback code, so that answer is retried like a network
     * error.
     */
    suspend inline fun <reified PARAMS> authorize(
      id: String,
      params: PARAMS? = null,
    ): ORDERS.AUTHORIZE.RESPONSE = request(
      CONFIG.ORDERSV2.AUTHORIZE,
      ORDERS.AUTHORIZE.REQUEST<PARAMS>().apply { this.id = id; this.params = params },
      ErrorCode.ORDER_NOT_APPROVED,
    )

    // Posts the request as a form; retried up to three times on network errors or on fallbackErrorCode
    internal suspend inline fun <reified T1 : Any, reified T2 : Any> request(
      resource: CONFIG.URLPath,
      data: T1,
      fallbackErrorCode: ErrorCode?
    ): T2 {
      val send: suspend () -> T2 = {
        val encodedPath = resource.encodedPath
        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
        var responseCode = -1
        val response = try {
          client.submitForm(
            resource.encodedPath,
            parametersOf(
              Properties.encodeToStringMap(Properties.serializersModule.serializer<T1>(), data)
                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                .toMap()
            ),
            false,
          )
        } catch (throwable: Throwable) {
          throwable.report()
          TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false,
            ErrorCode.NETWORK_ERROR.name,
            encodedPath,
            0L,
            responseCode
          )
          throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
        }
        val success = try {
          // Recorded before parsing so failure reports carry the HTTP status; a failed send still
          // reports -1.
          responseCode = response.status.value
          response.call.body<RESPONSE.SUCCESS<T2>>().apply {
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
              true,
              "",
              encodedPath,
              response.readBytes().size.toLong(),
              responseCode
            )
          }
        } catch (e: JsonConvertException) {
          e.report()
          val error = try {
            response.call.body<RESPONSE.FAILED>().data
          } catch (e: JsonConvertException) {
            ERROR().apply {
              message = "INTERNAL_SERVER_ERROR"
              description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            }
          } catch (e1: Throwable) {
            e1.report()
            ERROR().apply {
              message = "UNKNOWN"
              description = e1.message ?: "Unknown Exception"
            }
          }
          val requestError = try {
            // An unknown business code maps to NETWORK_ERROR, which makes it retryable.
            when (error.error) {
              "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
              "access_denied" -> ErrorCode.NOT_LOGIN
              "invalid_time" -> ErrorCode.TIME_NOT_SYNC
              else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
          } catch (e: IllegalArgumentException) {
            e.report()
            when (error.error) {
              "access_denied" -> ErrorCode.NOT_LOGIN
              "invalid_time" -> ErrorCode.TIME_NOT_SYNC
              else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
          }
          // "access_denied" becomes "access_denied: "; null becomes "".
          error.error = "${error.error ?: ""}${if (error.error == null) "" else ": "}"
          TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false,
            requestError.name,
            encodedPath,
            response.readBytes().size.toLong(),
            responseCode
          )
          throw PaymentException(requestError, error.message)
        } catch (e: Throwable) {
          TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false,
            ErrorCode.NETWORK_ERROR.name,
            encodedPath,
            response.readBytes().size.toLong(),
            responseCode
          )
          throw PaymentException(
            ErrorCode.NETWORK_ERROR,
            e.message ?: "Unknown Exception"
          )
        }
        success.data!!
      }

      var delay = 1_000L
      repeat(3) {
        try {
          return send()
        } catch (e: PaymentException) {
          // Only network failures and the caller's fallback code are retried; any other code fails
          // at once.
          if (!(e.code == ErrorCode.NETWORK_ERROR || e.code == fallbackErrorCode)) {
            throw e
          }
          kotlinx.coroutines.delay(delay)
          // Waits are 1s, 2s, then 4s; the 5s cap applies only to later doubling.
          delay = 5_000L.coerceAtMost(delay * 2)
        }
      }
      // Fourth and last attempt; any exception from it reaches the caller unretried.
      return send()
    }
  }
}
