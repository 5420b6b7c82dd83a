/*
 * Fills the given JSON object with the system, device, screen size, system language and app
 * package and version that events carry. putProperty removes a key instead of storing null.
 */
package com.taptap.sdk.core.internal.event

import android.content.Context
import android.os.Build
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import org.json.JSONObject
import java.util.Locale

/** The device and app properties every event carries. */
object TapEventParameterKit {
    fun fillingGeneralParameter(context: Context, parameter: JSONObject) {
        val size = DeviceUtils.getDeviceSize(context)
        parameter.putProperty("os", "Android")
        parameter.putProperty("os_version", Build.VERSION.RELEASE)
        parameter.putProperty("device_brand", DeviceUtils.getDeviceBrand())
        parameter.putProperty("device_model", DeviceUtils.getDeviceModel())
        // Height is read from index 0 and width from index 1 of the array DeviceUtils returns.
        parameter.putProperty("height", size[0])
        parameter.putProperty("width", size[1])
        parameter.putProperty("lang_system", Locale.getDefault().toLanguageTag())
        parameter.putProperty("app_package_name", context.packageName)
        // A failed package lookup leaves info null, so app_version is removed instead of the whole
        // call failing.
        val info = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
        parameter.putProperty("app_version", info?.versionName)
    }
}
