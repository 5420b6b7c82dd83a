/*
 * Forwards the game's init and the initialized check to TapTapSdkInner, spreading the module
 * options again as separate arguments; @JvmStatic lets Java call both as static methods.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.core.internal.TapTapSdkInner
import com.taptap.sdk.kit.ITapTapOptions

/** The game's entry to the TapTap SDK. */
object TapTapSdk {
    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg options: ITapTapOptions) {
        TapTapSdkInner.initialize(context, sdkOptions, *options)
    }

    @JvmStatic
    fun isInitialized(): Boolean = TapTapSdkInner.isInitialized()
}
