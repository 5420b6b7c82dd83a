/*
 * Runs the browser-based Alipay+ step of a payment and hands the outcome back to the activity that
 * started it. It takes the order id, method and auth-code flag from the launch intent or from
 * saved state. On each resume it either opens the pending "url" extra in a browser or, once the
 * browser has returned, continues the flow. That continuation either completes a checkout after a
 * one-second delay or authorizes an auto-debit: it checks the returned deep link, takes its
 * authCode and posts an authorize form with retries. The isPause flag, set and cleared by onPause
 * and onResume, keeps delayed callbacks from acting while the activity is in the background.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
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
import com.taptap.payment.sdk.third.Alipay
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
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

/**
 * Every outcome, success or failure, ends in returnResult, which finishes the activity.
 */
class AlipayPlusActivity : AppCompatActivity() {
    private var orderId: String? = null
    private var method: String? = null
    private var needAuthCode: Boolean = false
    /**
     * True between onPause and the next onResume; the 1000 ms delayed callbacks check it, so work
     * posted before a pause is simply dropped and only the next onResume schedules it again.
     */
    private var isPause = false

    companion object {
        private const val TAG = "AlipayPlusActivity"
    }

    /**
     * The SDK's locale is applied before super so resources resolved by this activity use it; API
     * 24 and above get the whole unwrapped LocaleList, older versions only its first entry.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
        } else {
            configuration.setLocale(TapSDKManager.localeList[0])
        }
        newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase)
    }

    override fun onBackPressed() {
        //点击手机端返回键，需要禁用掉
    }

    /**
     * Each extra that is absent leaves its field at the default, so a missing "order" keeps
     * orderId null and onResume then fails the payment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.getString("order")?.let {
            orderId = it
        }
        intent.extras?.getString("method")?.let {
            method = it
        }
        intent.extras?.getBoolean("needAuthCode", false)?.let {
            needAuthCode = it
        }

    }

    /**
     * Replacing the intent lets onResume read the new intent's data, which carries the browser's
     * return link; orderId, method and needAuthCode are not reread here and keep their earlier
     * values.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    /**
     * Restores the three fields after process recreation, using the keys written in
     * onSaveInstanceState.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        orderId = savedInstanceState.getString("order")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode",false)
    }

    /**
     * The first resume only launches the browser; removing "url" makes the resume after the user
     * comes back fall through to the result handling below.
     */
    override fun onResume() {
        super.onResume()
        isPause = false
        intent.extras?.getString("url")?.let {
            TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
            this.intent.removeExtra("url")
            return
        }
        // Reached when neither the launch intent nor saved state gave an order id; nothing is sent
        // to the server.
        if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "payment_activity_intent_data_null",
                "orderId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        if(needAuthCode){
            processAutoDebitAdd()
        }else{
            processCheckOut()
        }

        // Recorded right after the work is dispatched, not when it finishes, since both branches
        // continue asynchronously.
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
    }

    private fun processCheckOut() {
        // Example: if the user leaves again within 1000 ms, isPause is true when this runs and
        // completeCheckOut is not started.
        Handler(mainLooper).postDelayed({
            if (!isPause) {
                lifecycleScope.launch {
                    completeCheckOut()
                }
            }
        }, 1000)
    }

    private fun processAutoDebitAdd() {
        // Only scheme, host and path are compared, so query parameters such as authCode do not
        // affect the match.
        val uri = Uri.parse(AlipayPlusPayment.createResultUrl())
        val data = intent.data
        // A resume with no return data, for example when the user switches back by hand, is
        // treated as a cancel, but only if the activity is still in the foreground one second
        // later.
        if (intent.data == null) {
            Handler(mainLooper).postDelayed({
                if (!isPause) {
                    TapPaymentTechnologyTrack.PaymentDuration.endType("return_data_is_null","Intent data is null")
                    returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Intent data is null"))
                }
            }, 1000)
        } else if (data != null && data.scheme == uri.scheme && data.host == uri.host && data.path == uri.path) {
            // A matching link without authCode fails at once, with no authorize request.
            val authCodeStr = intent.data?.getQueryParameter("authCode")
            if(authCodeStr == null){
                TapPaymentTechnologyTrack.PaymentDuration.endType("return_data_auth_code_is_null","return_data_auth_code_is_null")
                returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, getString(R.string.page_purchase_on_payment_failed)))
                return
            }
            lifecycleScope.launch {
                TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
                // The try block evaluates to the failure to report, or null on success, so every
                // path reaches reportAutoDebitAddResult below.
                val error: Throwable? = try {
                    // onResume already returned when orderId was null; if it were null here, the
                    // resulting exception would be caught below and reported like any other
                    // failure.
                    val order = orderId !!

                    val params = ORDERS.AUTHORIZE.REQUEST.PARAMS.ALIPAYPLUS()
                    params.nonce = authCodeStr

                    // Each call sends one authorize request and records its network performance;
                    // it returns the response data or throws PaymentException with a mapped
                    // ErrorCode.
                    val authorize: suspend () -> ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.ALIPAYPLUS> = {
                        val request = ORDERS.AUTHORIZE.REQUEST<ORDERS.AUTHORIZE.REQUEST.PARAMS.ALIPAYPLUS>()
                        request.id = order
                        request.params = params
                        val path = PaymentNet.CONFIG.ORDERSV2.AUTHORIZE
                        val encodedPath = path.encodedPath
                        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
                        var statusCode = -1
                        val response = try {
                            // Nested keys are flattened with "_" for the form body
                            val formParameters = Properties.encodeToStringMap(request)
                                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                                .toMap()
                            // Example: the request property params.nonce is sent as the form field
                            // params_nonce.
                            PaymentNet.client.submitForm(path.encodedPath, parametersOf(formParameters))
                        } catch (exception: Throwable) {
                            report(exception)
                            // No response exists yet, so statusCode is still -1 here.
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, statusCode)
                            throw PaymentException(ErrorCode.NETWORK_ERROR, exception.message ?: "Unknown Exception")
                        }
                        val success = try {
                            statusCode = response.status.value
                            // If the body does not have the success shape, deserialization throws
                            // JsonConvertException and the body is read again as an error
                            // response.
                            val result = response.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.ALIPAYPLUS>>>()
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", encodedPath, response.readBytes().size.toLong(), statusCode)
                            result
                        } catch (exception: JsonConvertException) {
                            report(exception)
                            // When the error body cannot be parsed either, a placeholder ERROR is
                            // built so the code mapping below still has values to work with.
                            val errorData = try {
                                response.body<RESPONSE.FAILED>().data
                            } catch (parseException: JsonConvertException) {
                                ERROR().apply {
                                    message = "INTERNAL_SERVER_ERROR"
                                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                                }
                            } catch (parseException: Throwable) {
                                report(parseException)
                                ERROR().apply {
                                    message = "UNKNOWN"
                                    description = parseException.message ?: "Unknown Exception"
                                }
                            }
                            // business_code_error uses the server's numeric code, falling back to
                            // NETWORK_ERROR when fromInt returns null; access_denied, invalid_time
                            // and any other value map to fixed codes.
                            val code = try {
                                when (errorData.error) {
                                    "business_code_error" -> ErrorCode.fromInt(errorData.code) ?: ErrorCode.NETWORK_ERROR
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            } catch (codeException: IllegalArgumentException) {
                                // If fromInt throws, the same mapping is reused without the
                                // business-code case, so business_code_error ends up as
                                // INTERNAL_SERVER_ERROR.
                                report(codeException)
                                when (errorData.error) {
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            }
                            errorData.error = if (errorData.error == null) "" else "${errorData.error}: "
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, code.name, encodedPath, response.readBytes().size.toLong(), statusCode)
                            // Thrown from inside a catch clause, so the Throwable clause below
                            // does not catch it and the mapped code reaches the retry loop
                            // unchanged.
                            throw PaymentException(code, errorData.message)
                        } catch (exception: Throwable) {
                            // Any other failure while reading the response, such as an I/O error,
                            // becomes NETWORK_ERROR and can be retried.
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode)
                            throw PaymentException(ErrorCode.NETWORK_ERROR, exception.message ?: "Unknown Exception")
                        }
                        success.data!!
                    }

                    // Network errors and unapproved orders are retried with exponential backoff, then one last unguarded attempt is made
                    var currentDelay = 1000L
                    var data: ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.ALIPAYPLUS>? = null
                    // Traced: attempts fail, then waits of 1000, 2000 and 4000 ms follow, with the
                    // next delay capped at 5000; after about 7 s of waiting a fourth request is
                    // made.
                    for (attempt in 0 until 3) {
                        try {
                            data = authorize()
                            break
                        } catch (exception: Throwable) {
                            // Only NETWORK_ERROR and ORDER_NOT_APPROVED are retried; any other
                            // failure ends the loop and goes straight to the outer catch.
                            if (exception !is PaymentException ||
                                (exception.code != ErrorCode.NETWORK_ERROR && exception.code != ErrorCode.ORDER_NOT_APPROVED)
                            ) {
                                throw exception
                            }
                        }
                        delay(currentDelay)
                        currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(5000L)
                    }
                    // data is null only when all three guarded attempts hit retryable errors; an
                    // exception from this last call is not retried.
                    val response = data ?: authorize()

                    val responseParams = response.params
                    // A response can arrive without error yet still carry an Alipay error in its
                    // params; that is turned into PAYMENT_FAILED with the text from
                    // Alipay.explain.
                    if (responseParams?.error != null) {
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            Alipay.explain(responseParams.error ?: "")
                        )
                    } else {
                        null
                    }
                } catch (exception: Throwable) {
                    // Each failure, including rethrown retry errors, is reported and then becomes
                    // the result value instead of ending the coroutine.
                    report(exception)
                    exception
                }
                if (error != null) {
                    TapPaymentTechnologyTrack.PaymentDuration.endType("confirm_error",error.message?:"")
                }
                // Switches to the main thread so the result is delivered from the UI thread.
                withContext(Dispatchers.Main) {
                    reportAutoDebitAddResult(error)
                }
            }
        }else{
            // Return data is present but does not match the expected result URL, so it is not
            // trusted for an auth code.
            TapPaymentTechnologyTrack.PaymentDuration.endType("return_data_is_un_law_full","return_data_is_un_law_full")
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, getString(R.string.page_purchase_on_payment_failed)))
        }

    }

    /**
     * The same keys are read by onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("order", orderId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * RESULT_OK is set even on failure; the caller tells outcomes apart by the "error" extra,
     * which is null on success and otherwise holds the Throwable as a Serializable.
     */
    fun returnResult(result: Throwable?) {
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("error", result)
        })
        finish()
    }
}
