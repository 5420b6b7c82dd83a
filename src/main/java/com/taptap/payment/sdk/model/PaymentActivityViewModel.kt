/*
 * Holds payment screen state: an optional orientation and a region state flow, which stays null
 * until a value is set.
 */
package com.taptap.payment.sdk.model

import androidx.lifecycle.ViewModel
import com.taptap.payment.sdk.net.bean.REGION
import kotlinx.coroutines.flow.MutableStateFlow

class PaymentActivityViewModel : ViewModel() {

    companion object {

    }

    val TAG = "PaymentActivityViewModel"

    var orientation: Int? = null

    val updateRegion = MutableStateFlow<REGION?>(null)

}
