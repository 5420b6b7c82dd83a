package com.taptap.sdk.core.internal.event.iap

/**
 * Automatic purchase events come from the store's billing library, which this host lacks: the
 * switch is kept and nothing more happens.
 */
object InAppPurchaseManager {
    @Volatile
    var autoLogging = false
        private set

    fun setEnableAutoLogging(enable: Boolean) {
        autoLogging = enable
    }
}
