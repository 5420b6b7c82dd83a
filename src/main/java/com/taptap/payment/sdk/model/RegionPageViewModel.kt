/*
 * Holds the region page's state, fetches the region list sorted by name, and sends the chosen
 * region's id through PaymentNet.
 */
package com.taptap.payment.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.REGION
import com.taptap.payment.sdk.widget.LoadingWidget
import kotlinx.coroutines.flow.MutableStateFlow

internal class RegionPageViewModel : ViewModel() {

    var regions: MutableList<REGION> = mutableListOf()
    var clickRegion: REGION? = null
    var pageSate: MutableStateFlow<LoadingWidget.PageState> =
        MutableStateFlow(LoadingWidget.PageState.Loading)
    var searchText = MutableLiveData("")
    var confirmDialogIsShow: Boolean? = null

    suspend fun fetchRegions(): MutableList<REGION> {
        // Replaces the list object, so code holding the previous list does not see the new
        // regions.
        regions = PaymentNet.regions.list().regions
        // sorts the fetched list in place
        regions.sortBy { it.name }
        return regions
    }

    suspend fun setUserRegion(region: REGION) {
        // A region with a null id is sent as an empty string.
        PaymentNet.regions.update(region.id ?: "")
    }
}
