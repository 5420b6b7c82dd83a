/*
 * Runs blocks while catching any throwable, printing its stack trace, and then returning null or
 * dropping the result.
 */
package com.taptap.payment.sdk.utils

import kotlin.Result

fun Throwable.report() {
    printStackTrace()
}

fun <T> Result<T>.reportOnFailure(): Result<T> {
    this.onFailure { it.report() }
    return this
}

fun <T> safeReturn(block: () -> T): T? {
    return kotlin.runCatching { block() }.reportOnFailure().getOrNull()
}

fun <T> safeRun(block: () -> T) {
    kotlin.runCatching { block() }.reportOnFailure()
}
