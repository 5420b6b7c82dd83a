package com.taptap.sdk.kit.internal.identifier

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.service.TapTapServices
import java.util.UUID

/**
 * The device and user ids of the TapTap SDK. The device id is made once and kept in the app's
 * preferences; the GID comes from the gid module. OAID and GAID need vendor or Play services that
 * this host lacks, so they stay unknown (null).
 */
object TapIdentifierUtil {
    class GAID(val androidAdvertiserIdValue: String?)

    var oaidCertString: String? = null

    @Volatile
    private var openId: String? = null

    fun setOpenId(openId: String?) {
        this.openId = openId
    }

    fun getOpenId(): String? = openId

    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun queryGID(): String? = TapTapServices.find(TapTapServices.SERVICE_GID)
        ?.execute(TapTapKit.context, "getGid", emptyMap()) as? String

    fun getOAID(): String? = null

    fun queryOAID(callback: (String?) -> Unit) = callback(null)

    fun getGAID(): GAID? = null

    fun queryGAID(callback: (GAID?) -> Unit) = callback(null)
}
