/*
 * Registers the openlog module through AutoService. init passes the client's id, token and region
 * to TapOpenlogInner, and execute hands callers per-project loggers that feed
 * TapOpenlogInner.logInner.
 */
package com.taptap.sdk.openlog.internal

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.ITapAutoService
import com.taptap.sdk.kit.internal.service.TapTapServices

/** The openlog module ("TapTapOpenlog"): hands each project its ITapOpenlog ("obtainOpenlog"). */
@AutoService(ITapAutoService::class)
class TapOpenlogService : ITapAutoService {
    override val moduleName: String = TapTapServices.SERVICE_OPENLOG

    override fun init(context: Context, baseOptions: TapTapSdkBaseOptions, options: ITapTapOptions?): Boolean {
        super.init(context, baseOptions, options)
        TapOpenlogInner.init(baseOptions.clientId, baseOptions.clientToken, baseOptions.regionType)
        return true
    }

    /**
     * Any other method name, or a project that is missing or not a String, answers null.
     */
    override fun execute(context: Context, methodName: String, parameters: Map<String, Any>): Any? {
        if (methodName != "obtainOpenlog") return null
        val project = parameters["project"] as? String ?: return null
        // Each call makes a new logger bound to its project; business logs go out as Business and
        // technical logs as Technology.
        return object : ITapOpenlog {
            override fun reportBusinessLog(action: String, properties: Map<String, String>) =
                TapOpenlogInner.logInner(TapOpenlogType.Business, project, action, properties)

            override fun reportTechnicalLog(action: String, properties: Map<String, String>) =
                TapOpenlogInner.logInner(TapOpenlogType.Technology, project, action, properties)
        }
    }
}
