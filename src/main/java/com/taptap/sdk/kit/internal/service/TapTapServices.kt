/*
 * Looks up module services by name with java.util.ServiceLoader and keeps each found instance in
 * an in-memory map, so later lookups skip the loader. Names with no match are not cached, so every
 * lookup for them scans the loader again.
 */
package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.TapLogger

import java.util.ServiceLoader

object TapTapServices {

    const val SERVICE_HEARTBEAT = "TapTapHeartbeat"

    const val SERVICE_COMPLIANCE = "TapTapCompliance"

    const val SERVICE_LOGIN = "TapTapLogin"

    const val SERVICE_PAYMENT = "TapTapPayment"

    const val SERVICE_OPENLOG = "TapTapOpenlog"

    const val SERVICE_UPDATE = "TapTapUpdate"

    const val SERVICE_LICENSE = "TapTapLicense"

    const val SERVICE_KIT = "TapTapKit"

    const val SERVICE_NET_OKHTTP = "TapTapNetOkhttp"

    const val SERVICE_GID = "TapTapGid"

    const val SERVICE_CORE = "TapTapCore"

    private const val TAG = "TapServices"

    private val serviceCaches: MutableMap<String, ITapAutoService> = mutableMapOf()


    fun find(moduleName: String): ITapAutoService? {
        // Cached entries are never null, so a hit returns at once, and the count warnings below
        // are logged only until a lookup first succeeds.
        if (serviceCaches.containsKey(moduleName)) {
            return serviceCaches[moduleName]
        }
        try {
            val serviceLoader = ServiceLoader.load(ITapAutoService::class.java)
            // The count is used only for logging; when several providers match, the first one the
            // loader yields is used below.
            val count = serviceLoader.count { it.moduleName == moduleName }
            if (count > 1) {
                TapLogger.logd(TAG, "The implementation of the [$moduleName] service is greater than one")
            } else if (count == 0) {
                TapLogger.logd(TAG, "The implementation of the [$moduleName] service is 0")
            }
            serviceLoader.firstOrNull { it.moduleName == moduleName }?.let {
                serviceCaches[moduleName] = it
                return it
            }
        } catch (e: Exception) {
            // Any exception thrown while loading providers or reading their names is logged, and
            // the lookup then returns null.
            TapLogger.logd(TAG, e)
        }
        return null
    }

}
