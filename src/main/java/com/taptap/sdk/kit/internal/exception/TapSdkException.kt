package com.taptap.sdk.kit.internal.exception

/**
 * Base of the exceptions here: an open Exception with only a message.
 */
open class TapSdkException(message: String) : Exception(message)
