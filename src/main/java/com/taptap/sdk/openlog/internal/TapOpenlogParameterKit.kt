/*
 * Builds the two property maps of an openlog entry: device and app fields that do not change, and
 * per-call fields for the project, device id, openid and language.
 */
package com.taptap.sdk.openlog.internal

import android.content.Context
import android.os.Build
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import java.util.Locale

/** The properties every openlog entry carries: fixed ones of the device and app, and current ones. */
internal object TapOpenlogParameterKit {
    fun obtainGeneralProperties(context: Context): Map<String, String> = mapOf(
        "platform" to "Android",
        "os_version" to Build.VERSION.RELEASE,
        "device_brand" to Build.BRAND,
        "device_model" to Build.MODEL,
        "package_name" to context.packageName,
        "sdk_version" to "4.0.18",
    )

    /**
     * These values are read on each call, so a later login changes open_id, which is empty until
     * then; the device id is created on first use.
     */
    fun obtainDynamicProperties(context: Context, project: String): Map<String, String> = mapOf(
        "project" to project,
        "device_id" to TapIdentifierUtil.getDeviceId(context),
        "open_id" to (TapIdentifierUtil.getOpenId() ?: ""),
        "lang" to Locale.getDefault().toLanguageTag(),
    )
}
