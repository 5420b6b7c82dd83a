/*
 * Plugs the gid module into the SDK's service registry. The AutoService annotation registers it as
 * an ITapAutoService, init forwards SDK start-up to TapTapGid, and execute routes named calls to
 * it.
 */
package com.taptap.sdk.gid.internal

import android.content.Context

import androidx.annotation.Keep

import com.google.auto.service.AutoService
import com.taptap.sdk.gid.TapTapGid
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService

@Keep
@AutoService(ITapAutoService::class)
internal class GidAutoService : ITapAutoService {

    companion object {
        private const val METHOD_GET_GID = "getGid"
    }

    override val moduleName: String = "TapTapGid"

    override fun execute(context: Context, methodName: String, parameters: Map<String, Any>): Any? {
        super.execute(context, methodName, parameters)
        // Only "getGid" is handled; any other method name falls through to null.
        when (methodName) {
            METHOD_GET_GID -> {
                return TapTapGid.getGid()
            }
        }
        return null
    }

    override fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptions?): Boolean {
        super.init(context, baseOptions, options)
        TapTapGid.initInner(context, baseOptions)
        // Reports success unconditionally once initInner returns.
        return true
    }

}
