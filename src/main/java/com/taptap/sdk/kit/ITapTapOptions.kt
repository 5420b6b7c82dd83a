package com.taptap.sdk.kit

/** Options of one TapTap module, handed to every ITapAutoService at init. */
interface ITapTapOptions {
    val moduleName: String
}
