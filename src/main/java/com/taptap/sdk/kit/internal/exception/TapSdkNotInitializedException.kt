package com.taptap.sdk.kit.internal.exception

/**
 * An open TapSdkException subtype that carries only a message.
 */
open class TapSdkNotInitializedException(message: String) : TapSdkException(message)
