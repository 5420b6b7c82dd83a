/*
 * Keeps the client id, token and region that the OkHttp module signs its requests with, all set
 * once by init.
 */
package com.taptap.sdk.net.okhttp.internal

import android.content.Context

/** The client the OkHttp module signs its requests for. */
object TapTapNetOkhttp {
    lateinit var context: Context
        private set
    private var clientId: String = ""
    var clientToken: String = ""
        private set
    var regionType: Int = 0
        private set

    fun init(context: Context, clientId: String, clientToken: String, regionType: Int) {
        // Only the application context is kept, so no Activity is held.
        this.context = context.applicationContext
        this.clientId = clientId
        this.clientToken = clientToken
        this.regionType = regionType
    }

    fun getClientId(): String = clientId
}
