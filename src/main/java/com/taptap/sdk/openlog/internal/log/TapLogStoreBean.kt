/*
 * A serializable store entry that pairs a TapLog with an action label and a creation time. Entries
 * order by time through compareTo, which the store's ITapData contract uses.
 */
package com.taptap.sdk.openlog.internal.log

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.taptap.sdk.kit.internal.store.ITapData
import com.taptap.sdk.openlog.internal.bean.TapLog
import kotlinx.serialization.Serializable

@Serializable
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@Keep
data class TapLogStoreBean(
    val action: String,
    val timeMillis: Long,
    val log: TapLog
) : ITapData<TapLogStoreBean> {

    companion object {
        private const val TAG = "TapLogBean"
    }

    /**
     * Orders entries by timeMillis, oldest first. Two entries with the same time compare as 0 even
     * if their logs differ, unlike equals.
     */
    override fun compareTo(other: TapLogStoreBean): Int {
        return timeMillis.compareTo(other.timeMillis)
    }
}
