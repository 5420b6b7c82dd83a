package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/** The app's signing certificate as an upper-case SHA-1 hex string, as the gatekeeper checks it. */
object TapSignKit {
    @Suppress("DEPRECATION")
    fun getSign(context: Context): String = try {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val cert = info.signatures?.firstOrNull()?.toByteArray() ?: ByteArray(0)
        MessageDigest.getInstance("SHA-1").digest(cert).joinToString("") { "%02X".format(it) }
    } catch (e: Exception) {
        ""
    }
}
