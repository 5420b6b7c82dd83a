/*
 * Holds order screen state: a random flow id fixed when the model is created, a mutable token and
 * order id, and an observable page state that starts at LOADING.
 */
package com.taptap.payment.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.UUID

class OrderActivityViewModel : ViewModel() {

    enum class PageState {
        LOADING, FAILED, COMPLETED
    }

    val TAG = "OrderActivityViewModel"
    val flowId = UUID.randomUUID().toString()
    var token: String? = null
    val pageState: MutableLiveData<PageState> = MutableLiveData(PageState.LOADING)
    var orderId: String? = null

    companion object {
    }

}
