package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.flatten.hierarchy.m3.u
import com.flatten.hierarchy.m3.x0
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ORDERS
import kotlinx.coroutines.CompletableDeferred

class BraintreePayment : IPayment<ORDERS.PARAMS.BRAINTREE> {

    companion object {
        const val PROVIDER = "braintree"
        const val ARG_ERROR_KEY = "error"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_TOKEN_KEY = "token"
        const val ARG_AMOUNT_KEY = "amount"
        const val ARG_ORDER_KEY = "order"
        const val ARG_METHOD_TYPE_KEY = "methodType"
        const val ARG_CURRENCY_CODE_KEY = "currencyCode"
        private const val TAG = "BraintreePayment"
    }

    private var braintreeClient: u? = null
    private lateinit var braintreeIntent: Intent
    private lateinit var braintreeWebIntent: Intent
    private var dataCollector: x0? = null
    private var clientToken: String? = null
    private var deviceData: String? = null
    private lateinit var context: Context
    internal var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * A CompletableDeferred completes only once, so later results are ignored unless this is
     * replaced.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()
    private val collectDeviceDataDeferred = CompletableDeferred<String?>()

    private fun register(activityResultCaller: ActivityResultCaller) {
        // context must be assigned before this runs, or the lateinit read throws.
        braintreeIntent = Intent(context, BraintreeActivity::class.java)
        braintreeWebIntent = Intent(context, BraintreeWebActivity::class.java)
        // AndroidX requires registration before the caller reaches STARTED.
        launcher = activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            val error = (it.data?.getSerializableExtra(ARG_ERROR_KEY) as? Throwable)
            // Only RESULT_OK passes the returned error through, and a null error there is what
            // signals success.
            if (it.resultCode == Activity.RESULT_OK) {
                asyncResult.complete(error)
            } else {
                // Any other result code becomes PAYMENT_CANCEL, even if the data carries an error.
                asyncResult.complete(
                    PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "Result not ok"
                    )
                )
            }
        }
    }

    private fun onDeviceDataCollected(deviceData: String?, error: Exception?) {
        this.deviceData = deviceData
        // Completes with whatever arrived, including null; repeated calls leave the first value.
        collectDeviceDataDeferred.complete(deviceData)
    }

}
