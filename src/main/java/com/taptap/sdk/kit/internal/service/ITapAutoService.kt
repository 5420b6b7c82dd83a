/*
 * Defines the contract every discoverable SDK module implements: a name used for lookup, an init
 * hook whose default logs the options and returns true, and an execute hook whose default returns
 * null.
 */
package com.taptap.sdk.kit.internal.service

import android.content.Context

import androidx.annotation.Keep

import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger

import org.json.JSONException

@Keep
interface ITapAutoService {

    /**
     * TapTapServices.find selects an implementation only when this value equals the requested name
     * exactly.
     */
    val moduleName: String

    @Throws(JSONException::class)
    fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptions?): Boolean {
        // The client token is a credential and is not written to the log
        TapLogger.logd(
            "TapService-$moduleName",
            "Service start init : clientId = ${baseOptions.clientId}, clientToken = *** , regionType = ${baseOptions.regionType}"
        )
        return true
    }

    fun execute(context: Context, methodName: String, parameters: Map<String, Any>): Any? {
        return null
    }

}
