/*
 * Runs queued coroutine actions one at a time while exposing a loading, failed or completed page
 * state, and authorizes a Braintree order with a nonce from the web page. launchWithPageState
 * wraps a block in an action, puts it on an unbounded channel and sets LOADING. A collector
 * started in init drains the channel, launching and joining each action in turn, then sets
 * COMPLETED. An action that throws sets FAILED and puts itself back on the channel, which halts
 * draining until the state becomes LOADING again. All state writes go through sendPageState on the
 * main dispatcher.
 */
package com.taptap.payment.sdk.payments.model

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.payments.BraintreeWebActivity
import com.taptap.payment.sdk.payments.ReturnResultAction
import com.taptap.payment.sdk.third.Braintree
import com.taptap.payment.sdk.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("LongLogTag")
class BraintreeWebActivityViewModel : ViewModel() {
    val TAG = "BraintreeWebActivityViewModel"

    /**
     * Starts at COMPLETED so nothing drains until an action is queued.
     */
    val pageState = MutableStateFlow(PageState.COMPLETED)
    val pageStateFlow: StateFlow<PageState> = pageState.asStateFlow()
    /**
     * Unlimited capacity means send never suspends on a full queue, and actions come out in the
     * order they were sent.
     */
    private val channel = Channel<()->Job?>(Channel.UNLIMITED)
    var token:String? = null
    var orderId:String? = null

    init {
        // While loading, queued actions run one after another; the page is completed once the queue is drained.
        viewModelScope.launch(Dispatchers.Default) {
            // StateFlow skips a value equal to the current one, so a second LOADING during a drain
            // emits nothing; the loop below rechecks the queue on each pass instead.
            pageState.collect {
                when(it) {
                    PageState.LOADING -> {
                        while (channel.isEmpty.not() && pageState.value == PageState.LOADING) {
                            // Joining the launched job keeps actions strictly one after another.
                            channel.tryReceive().getOrNull()?.invoke()?.join()
                        }
                        // Skipped when an action has set FAILED, so the page stays failed.
                        if (pageState.value == PageState.LOADING) {
                            sendPageState(PageState.COMPLETED)
                        }
                    }
                    PageState.COMPLETED -> {
                        // Catches an action queued just after the drain loop found the channel
                        // empty, and restarts the drain.
                        if (channel.isEmpty.not()) {
                            sendPageState(PageState.LOADING)
                        }
                    }
                    else -> {

                    }


                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    fun launchWithPageState(context: CoroutineContext = EmptyCoroutineContext, scope: CoroutineScope = viewModelScope, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit) {
        // Declared as a var first so the lambda can send itself back to the channel from its own
        // catch block.
        var action :()->Job? = { null }
        action = {
            scope.launch(context, start) {
                try {
                    block.invoke(this)
                } catch (e: Throwable) {
                    report(e)
                    TapLogger.loge(TAG, "launchWithPageState: $e, ${pageState.value}", e)
                    // The failed action is queued again so it runs on the next load.
                    viewModelScope.launch {
                    // Once the failing job ends, the drain loop sees FAILED and stops with this
                    // action still queued; the next LOADING, for example from another
                    // launchWithPageState call, runs it ahead of any newer actions.
                    sendPageState(PageState.FAILED)
                        channel.send(action)
                    }.join()
                }
            }
        }
        viewModelScope.launch {
            // Queued before LOADING is set so the collector finds it when it reacts to the new
            // state.
            channel.send(action)
            sendPageState(PageState.LOADING)
        }
    }


    suspend fun sendPageState(state: PageState) {
        // Every state change therefore lands on the main thread.
        withContext(Dispatchers.Main) {
            pageState.value = state
        }
    }

    /**
     * Authorizes the order with the PayPal nonce that the web page returned, then hands the
     * outcome (null when authorized) to the activity on the main thread.
     */
    suspend fun returnResultBlock(nonce: String, activity: BraintreeWebActivity) {
        // Null when the response has no error, a PaymentException built from the response error,
        // or whatever the request threw.
        val error = try {
            val params = ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE().apply { this.nonce = nonce }
            PaymentNet.ordersV2.authorize<ORDERS.AUTHORIZE.REQUEST.PARAMS.BRAINTREE, ORDERS.AUTHORIZE.RESPONSE.PARAMS.BRAINTREE>(
                orderId.orEmpty(), params
            ).params?.error?.let { PaymentException(ErrorCode.PAYMENT_FAILED, Braintree.explain(activity, it)) }
        } catch (e: Throwable) {
            e
        }
        // The activity receives the outcome on the main thread.
        withContext(Dispatchers.Main) { ReturnResultAction(activity, error).invoke() }
    }

    companion object {}

    enum class PageState {
        LOADING,
        FAILED,
        COMPLETED
    }
}
