/*
 * Runs a third-party payment redirect and reports its outcome to the caller. onCreate reads the
 * order id, method and needAuthCode flag from the extras, and the instance-state callbacks save
 * and restore them. On its first resume the activity opens the "url" extra in a browser and
 * removes it. On a later resume it either checks the returned deep link and authorizes the order
 * with retries, or finishes at once for checkout. The paths that reach returnResult all set
 * RESULT_OK with an "error" extra, which is null on success.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Generic
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack.PaymentDuration
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

internal class GenericActivity : AppCompatActivity() {
   /**
    * Needed by both flows; onResume fails the payment when it is null.
    */
   private var orderId: String? = null
   private var method: String? = null
   /**
    * Chooses the flow on resume: true runs processAutoDebitAdd, false runs processCheckOut.
    */
   private var needAuthCode = false
   /**
    * Set in onPause and cleared in onResume; the delayed null-data check reads it to skip
    * reporting while the activity is in the background.
    */
   private var isPause = false
   private var isFirstResume = true

   // Back navigation is ignored while the payment is in progress.
   override fun onBackPressed() {}

   /**
    * Applies the SDK locale list to the resources before the base context is attached, so strings
    * read through getString, such as the payment failure text, use the SDK language; below API 24
    * only the first locale is applied.
    */
   override fun attachBaseContext(newBase: Context) {
      super.attachBaseContext(
         newBase.apply {
            val configuration = resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
            } else {
               configuration.setLocale(TapSDKManager.localeList[0])
            }
            resources.updateConfiguration(configuration, resources.displayMetrics)
         }
      )
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      // Each field changes only when its extra is present; needAuthCode falls back to false.
      intent?.extras?.getString("order")?.let { orderId = it }
      intent?.extras?.getString("method")?.let { method = it }
      intent?.extras?.let { needAuthCode = it.getBoolean("needAuthCode", false) }
   }

   override fun onNewIntent(intent: Intent) {
      super.onNewIntent(intent)
      // Replaces the stored intent, so the next onResume reads the returned deep link from
      // intent.data and finds no "url" extra.
      setIntent(intent)
   }

   override fun onPause() {
      super.onPause()
      isPause = true
   }

   /**
    * Runs after onCreate, so the saved values override the ones read from the extras.
    */
   override fun onRestoreInstanceState(savedInstanceState: Bundle) {
      super.onRestoreInstanceState(savedInstanceState)
      orderId = savedInstanceState.getString("order")
      method = savedInstanceState.getString("method")
      needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
   }

   override fun onResume() {
      super.onResume()
      isPause = false

      // On the first pass the browser is opened and "url" is removed, so the resume after the user
      // comes back goes on to result handling instead of reopening the page.
      intent?.extras?.getString("url")?.let {
         PaymentDuration.openUrlTime()
         val i = Intent(Intent.ACTION_VIEW, Uri.parse(it))
         i.addCategory(Intent.CATEGORY_BROWSABLE)
         startActivity(i)
         this.intent?.removeExtra("url")
         return
      }


      if (orderId == null) {
         PaymentDuration.endType(
            "payment_activity_intent_data_null",
            "orderId is null"
         )
         val result = PaymentException(
            ErrorCode.PAYMENT_FAILED,
            getString(R.string.page_purchase_on_payment_failed)
         )
         returnResult(result)
         return
      }
      if (needAuthCode) {
         processAutoDebitAdd()
      } else {
         processCheckOut()
      }
      // Both flows work in coroutines or delayed posts, so this is recorded before any result is
      // returned.
      PaymentDuration.returnUrlTime()

   }

   override fun onSaveInstanceState(outState: Bundle) {
      outState.putString("order", orderId)
      outState.putString("method", method)
      outState.putBoolean("needAuthCode", needAuthCode)
      super.onSaveInstanceState(outState)
   }


   fun processAutoDebitAdd() {
      // The returned deep link must match this URI in scheme, host and path; query parameters are
      // not compared.
      val resultUrlUri = Uri.parse(GenericPayment.RESULT_URL(this))
      val data = intent.data
      // With no link, the check waits 1000 ms and reports a cancel only if the activity is still
      // in the foreground, as when the user returns without a redirect.
      if (intent.data == null) {
         Handler(mainLooper).postDelayed({
            if (!isPause) {
               val message = "Intent data is null"
               PaymentDuration.endType(
                  "return_data_is_null",
                  message
               )
               returnResult(
                  PaymentException(
                     ErrorCode.PAYMENT_CANCEL,
                     message
                  )
               )
            }
         }, 1000)
         return
      }

      if (data == null || data.scheme != resultUrlUri.scheme || data.host != resultUrlUri.host || data.path != resultUrlUri.path) {
         val message = "return_data_is_un_law_full"
         PaymentDuration.endType(
            message,
            message
         )
         val result = PaymentException(
            ErrorCode.PAYMENT_FAILED,
            getString(R.string.page_purchase_on_payment_failed)
         )
         returnResult(result)
         return
      }

      // The authorization code comes from the authCode query parameter, e.g. a link ending in
      // ?authCode=abc gives "abc".
      val authCode = intent.data?.getQueryParameter("authCode")
      if (authCode == null) {
         val message = "return_data_auth_code_is_null"
         PaymentDuration.endType(
            message,
            message
         )
         val result = PaymentException(
            ErrorCode.PAYMENT_FAILED,
            getString(R.string.page_purchase_on_payment_failed)
         )
         returnResult(result)
         return
      }

      // exception is null on success and otherwise holds the failure passed to returnResult.
      lifecycleScope.launch {
         PaymentDuration.confirmPurchaseRequestTime()
         val exception: Throwable? = try {
            val id = orderId!!
            val requestParams = ORDERS.AUTHORIZE.REQUEST.PARAMS.GENERIC().apply {
               nonce = authCode
            }

            // A single authorize request, reported to the network performance tracker.
            suspend fun authorize(): ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.GENERIC> {
               val path = PaymentNet.CONFIG.ORDERSV2.AUTHORIZE
               val request = ORDERS.AUTHORIZE.REQUEST<ORDERS.AUTHORIZE.REQUEST.PARAMS.GENERIC>()
               request.id = id
               request.params = requestParams
               val encodedPath = path.encodedPath
               TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
               // Stays -1 when the request throws before any response arrives.
               var statusCode = -1
               val response = try {
                  PaymentNet.client.submitForm(
                     url = path.encodedPath,
                     formParameters = parametersOf(
                        Properties.encodeToStringMap(request).map { (key, value) ->
                           key.replace(".", "_") to listOf(value)
                        }.toMap()
                     ),
                     encodeInQuery = false
                  )
               } catch (networkError: Throwable) {
                  // Transport failures become NETWORK_ERROR, which the retry loop below treats as
                  // retryable.
                  networkError.report()
                  TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                     false,
                     "NETWORK_ERROR",
                     encodedPath,
                     0L,
                     statusCode
                  )
                  throw PaymentException(ErrorCode.NETWORK_ERROR, networkError.message ?: "Unknown Exception")
               }
               val success = try {
                  statusCode = response.status.value
                  // A body that is not the success shape throws JsonConvertException, and the
                  // server's error body is then parsed instead.
                  val body = response.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.GENERIC>>>()
                  TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                     true,
                     "",
                     encodedPath,
                     response.readBytes().size.toLong(),
                     statusCode
                  )
                  body
               } catch (convertError: JsonConvertException) {
                  convertError.report()
                  val error = try {
                     // If the error body cannot be parsed either, a local ERROR describes the
                     // failure instead.
                     response.body<RESPONSE.FAILED>().data
                  } catch (failedConvertError: JsonConvertException) {
                     ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                     }
                  } catch (failedError: Throwable) {
                     failedError.report()
                     ERROR().apply {
                        message = "UNKNOWN"
                        description = failedError.message ?: "Unknown Exception"
                     }
                  }
                  val code = try {
                     // business_code_error maps the numeric code, falling back to NETWORK_ERROR
                     // when fromInt returns null; if mapping throws IllegalArgumentException, the
                     // fallback below maps only the error string.
                     when (error.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                     }
                  } catch (codeError: IllegalArgumentException) {
                     codeError.report()
                     when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                     }
                  }
                  if (error.error == null) {
                     error.error = ""
                  } else {
                     error.error = "${error.error}: "
                  }
                  TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                     false,
                     code.name,
                     encodedPath,
                     response.readBytes().size.toLong(),
                     statusCode
                  )
                  // Thrown from a catch clause, so the sibling Throwable catch below does not
                  // intercept it.
                  throw PaymentException(code, error.message)
               } catch (responseError: Throwable) {
                  // Any other failure while reading the response, such as a failed read, is
                  // reported as NETWORK_ERROR.
                  TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                     false,
                     "NETWORK_ERROR",
                     encodedPath,
                     response.readBytes().size.toLong(),
                     statusCode
                  )
                  throw PaymentException(ErrorCode.NETWORK_ERROR, responseError.message ?: "Unknown Exception")
               }
               // Returns the authorize response from the success wrapper's data.
               return success.data!!
            }

            // Network errors and unapproved orders are retried with a growing delay; the last attempt is not caught.
            val retryCode = ErrorCode.ORDER_NOT_APPROVED
            // Trace: failures wait 1000, 2000 and 4000 ms; the delay then becomes 8000, capped to
            // 5000, but is never used. The fourth call runs without a catch, so there are at most
            // four calls.
            var currentDelay = 1000L
            val result = run {
               repeat(3) {
                  try {
                     return@run authorize()
                  } catch (attemptError: Throwable) {
                     // Only PaymentException with NETWORK_ERROR or ORDER_NOT_APPROVED is retried;
                     // any other failure ends the flow at once.
                     if (attemptError !is PaymentException ||
                        (attemptError.code != ErrorCode.NETWORK_ERROR && attemptError.code != retryCode)
                     ) {
                        throw attemptError
                     }
                     delay(currentDelay)
                  }
                  currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(5000L)
               }
               authorize()
            }

            // A successful request can still carry an error in its params; Generic.explain turns
            // it into the message of a PAYMENT_FAILED result.
            val responseParams = result.params
            if (responseParams?.error != null) {
               PaymentException(
                  ErrorCode.PAYMENT_FAILED,
                  Generic.explain(this@GenericActivity, responseParams.error ?: "")
               )
            } else {
               null
            }
         } catch (throwable: Throwable) {
            throwable.report()
            throwable
         }
         exception?.let {
            PaymentDuration.endType("confirm_error", it.message ?: "")
         }
         // The result is delivered on the main thread, where setResult and finish run.
         withContext(Dispatchers.Main) {
            returnResult(exception)
         }
      }
   }

   fun processCheckOut() {
      // No request is made on this path: it records the request time and finishes with a null
      // error, which the caller reads as success.
      lifecycleScope.launch {
         PaymentDuration.confirmPurchaseRequestTime()
         withContext(Dispatchers.Main) {
            returnResult(null)
         }
      }
   }

   internal fun returnResult(result: Throwable?) {
      // The result code is always RESULT_OK; callers tell success from failure by whether the
      // "error" extra is null.
      val resultPack = Intent()
      resultPack.putExtra("error", result)
      setResult(Activity.RESULT_OK, resultPack)
      finish()
   }

   companion object {
      private const val TAG = "GenericActivity"
   }
}
