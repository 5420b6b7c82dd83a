/*
 * The two kinds of openlog entry: business logs and technical logs.
 */
package com.taptap.sdk.openlog.internal

enum class TapOpenlogType {
    Business,
    Technology,
}
