/*
 * Runs a PayPal checkout through the Braintree SDK for one order and hands the outcome back to the
 * activity that started it. onCreate takes the order id and token from the intent or from saved
 * state, builds the Braintree and PayPal clients and registers itself as their listener, and
 * starts tokenization when the launch extra is set. onPayPalSuccess sends the returned nonce to
 * the order authorize endpoint in a coroutine with retries. onPayPalFailure turns a cancel into
 * PAYMENT_CANCEL. Both paths end in returnResult. The lanuch flag is set in onCreate and cleared
 * in onPause, and it decides whether a cancel closes the activity.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.third.Braintree
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class BraintreeCheckOutActivity: AppCompatActivity(), PayPalListener {

    private var braintreeClient: BraintreeClient? = null
    private var paypalClient: PayPalClient? = null
    private var token: String? = null
    private var orderId: String? = null
    private var lanuch = false
    /**
     * The result code is always RESULT_OK, and success is signalled by a null "error" extra.
     * finish is posted 200 ms later on the main looper instead of being called directly.
     */
    private fun returnResult(result: Throwable?) {
        Intent().apply {
            putExtra("error", result)
            setResult(Activity.RESULT_OK, this)
        }
        Handler(mainLooper).postDelayed({
            finish()
        },200)
    }

    /**
     * The configuration is changed before super.attachBaseContext so that the activity's resources
     * resolve strings in the SDK's locales. From API 24 the whole list is applied; on older
     * versions only its first entry is.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(TapSDKManager.localeList.unwrap() as LocaleList)
        } else {
            configuration.setLocale(TapSDKManager.localeList.get(0))
        }
        newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intent extras win over saved state, so a recreated activity whose intent lacks the
        // values falls back to what onSaveInstanceState stored.
        orderId=intent.extras?.getString("order")?:savedInstanceState?.getString("order")
        token=intent.extras?.getString("token")?:savedInstanceState?.getString("token")
        // When either value is missing, the duration track is closed and the activity finishes
        // with PAYMENT_FAILED. No client is created.
        if(orderId==null||token==null){
            TapPaymentTechnologyTrack.PaymentDuration.endType("payment_activity_intent_data_null",
                "payment_activity_intent_data_null, ${if(orderId==null) "orderId is null" else ""}, ${if(token==null) "token is null" else ""}")
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED,"order or token is null" ))
            return
        }
        TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
        // The non-null check above is what makes this assertion hold.
        braintreeClient = BraintreeClient(this, token!!)
        braintreeClient!!.t()
        paypalClient = PayPalClient(this, braintreeClient!!)
        paypalClient?.setListener(this)
        // The extra is removed once it has been read, so this intent cannot start tokenization a
        // second time.
        if(intent.extras?.getBoolean("launch")==true){
            lanuch=true
            intent.removeExtra("launch")
            // The request uses the literal amount "0.99" with currency "USD".
            PayPalCheckoutRequest("0.99").let {
                it.setCurrencyCode("USD")
                paypalClient?.tokenizePayPalAccount(this,it)
            }
        }

    }

    /**
     * Replaces the stored intent so that later getIntent calls see the newest one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent?.also {
            setIntent(it)
        }
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
        lifecycleScope.launch {
            var throwable: Throwable? = null
            try{
                TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
                // Non-null here because the listener is registered only after onCreate has checked
                // orderId.
                val id = orderId!!
                ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE().also {
                    it.nonce = payPalAccountNonce.getString()

                    // Posts the authorize form and maps every failure to a PaymentException
                    suspend fun authorize(): ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE> {
                        val path = PaymentNet.CONFIG.ORDERSV2.AUTHORIZE
                        val request = ORDERS.AUTHORIZE.REQUEST<ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE>()
                        request.id = id
                        request.params = it
                        val encodedPath = path.encodedPath
                        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
                        // Stays -1 in the performance report when no response was received.
                        var status = -1
                        val response = try {
                            // Flattened property keys have their dots turned into underscores, so
                            // a nested field such as params.nonce would be sent as params_nonce.
                            val parameters = parametersOf(
                                Properties.encodeToStringMap(request).map { (key, value) ->
                                    key.replace(".", "_") to listOf(value)
                                }.toMap()
                            )
                            PaymentNet.client.submitForm(path.encodedPath, parameters, false) {}
                        } catch (t: Throwable) {
                            t.report()
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, status)
                            throw PaymentException(ErrorCode.NETWORK_ERROR, t.message ?: "Unknown Exception")
                        }
                        // The body is read first as the success envelope. A JsonConvertException
                        // means it had another shape and is read again as the failure envelope.
                        val success = try {
                            status = response.status.value
                            val body = response.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE>>>()
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", encodedPath, response.readBytes().size.toLong(), status)
                            body
                        } catch (e: JsonConvertException) {
                            e.report()
                            val error = try {
                                response.body<RESPONSE.FAILED>().data
                            } catch (e: JsonConvertException) {
                                ERROR().apply {
                                    message = "INTERNAL_SERVER_ERROR"
                                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                                }
                            } catch (t: Throwable) {
                                t.report()
                                ERROR().apply {
                                    message = "UNKNOWN"
                                    description = t.message ?: "Unknown Exception"
                                }
                            }
                            // For business_code_error the numeric code is looked up, and
                            // NETWORK_ERROR is used when no ErrorCode matches. An
                            // IllegalArgumentException from that lookup falls back to the same
                            // mapping without the business code.
                            val code = try {
                                when (error.error) {
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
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
                            error.error = if (error.error == null) "" else "${error.error}: "
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, code.name, encodedPath, response.readBytes().size.toLong(), status)
                            throw PaymentException(code, error.message)
                        } catch (t: Throwable) {
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), status)
                            throw PaymentException(ErrorCode.NETWORK_ERROR, t.message ?: "Unknown Exception")
                        }
                        // The success envelope's data is asserted non-null and returned.
                        return success.data!!
                    }

                    // Network errors and ORDER_NOT_APPROVED are retried with exponential backoff; the final attempt is not
                    var retry = 0
                    var delayTime = 1000L
                    val maxDelay = 5000L
                    var response: ORDERS.AUTHORIZE.RESPONSE<ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE>? = null
                    // Up to three attempts are made in the loop, with delays of 1 s, 2 s and 4 s
                    // after failures. The 5 s cap is not reached within three iterations.
                    while (retry < 3) {
                        try {
                            response = authorize()
                            break
                        } catch (t: Throwable) {
                            if (t !is PaymentException ||
                                (t.code != ErrorCode.NETWORK_ERROR && t.code != ErrorCode.ORDER_NOT_APPROVED)) {
                                throw t
                            }
                        }
                        delay(delayTime)
                        delayTime = minOf((delayTime * 2.0).toLong(), maxDelay)
                        retry++
                    }
                    (response ?: authorize()).run {
                        params?.let {
                            it.error?.let { error ->
                                throwable = PaymentException(ErrorCode.PAYMENT_FAILED,Braintree.explain(this@BraintreeCheckOutActivity,error))
                            }
                        }
                    }
                }
            }catch (t:Throwable){
                // Non-retryable errors from the loop land here as well, so every failure reaches
                // finally as throwable.
                t.report()
                throwable=t
            }finally {
                // The confirm tracking is closed only on failure. returnResult runs in every case,
                // and a null throwable reports success.
                if(throwable!=null){
                    TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
                    TapPaymentTechnologyTrack.PaymentDuration.endType("confirm_error", throwable?.message ?: "")
                }
                returnResult(throwable)
            }
        }
    }

    /**
     * Called by the PayPal client when tokenization fails or the user cancels. Both cases are
     * timed with returnUrlTime before they are handled.
     */
    override fun onPayPalFailure(error: Exception) {
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
        // While lanuch is set (from a launch-flagged onCreate until the first onPause), a
        // UserCanceledException failure is ignored and the activity stays open.
        if(error is UserCanceledException&&lanuch){
            return
        }
        var bError: Throwable = error
        // A UserCanceledException is reported to the caller as PAYMENT_CANCEL. Any other error is
        // passed through unchanged.
        if(error is UserCanceledException){
            TapPaymentTechnologyTrack.PaymentDuration.endType("user_cancel_purchase", "${error.message?:""}")
            bError=PaymentException(ErrorCode.PAYMENT_CANCEL,"onPayPalFailure: UserCanceledException")
        }
        returnResult(bError)
    }

    /**
     * Keeps the order id and token for the saved-state fallback in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("order",orderId)
        outState.putString("token",token)
    }

    /**
     * After the first pause, UserCanceledException failures are no longer swallowed and they close the activity.
     */
    override fun onPause() {
        super.onPause()
        lanuch=false
    }
    /**
     * The empty body means a back press does not close the activity, so it ends only through
     * returnResult.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }
}
