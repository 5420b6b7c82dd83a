package com.taptap.sdk.gid

import android.content.Context
import com.taptap.sdk.gid.internal.IGidDataUpdateCallback
import com.taptap.sdk.gid.internal.TapGidLocalFetcher
import com.taptap.sdk.kit.TapTapSdkBaseOptions

/**
 * The device's TapTap GID: first the one stored on the device (preferences, sd card, TapTap app),
 * else the one the gid server gives for the themis data (native library; without it none).
 */
object TapTapGid {
    private val remote = ThemisRemote()
    private val callbacks = mutableListOf<IGidDataUpdateCallback>()

    @Volatile
    private var gid: String? = null

    fun initInner(context: Context, baseOptions: TapTapSdkBaseOptions) {
        remote.register { update(it) }
        TapGidLocalFetcher().fetchGidInLocalStorage(context, baseOptions.regionType) {
            if (!it.isNullOrEmpty()) update(it)
        }
        remote.init(baseOptions.regionType)
    }

    private fun update(newGid: String?) {
        if (newGid.isNullOrEmpty() || newGid == gid) return
        gid = newGid
        callbacks.toList().forEach { it.onGidUpdated(newGid) }
    }

    fun getGid(): String? = gid ?: remote.getGid()

    fun registerGidUpdateCallback(callback: IGidDataUpdateCallback) {
        callbacks.add(callback)
        gid?.let { callback.onGidUpdated(it) }
    }

    fun fetchRemoteGidIfNotFetched() = remote.fetchGIdIfNotFetched()
}
