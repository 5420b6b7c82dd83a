/*
 * Receives the new gid whenever TapTapGid's gid changes.
 */
package com.taptap.sdk.gid.internal

interface IGidDataUpdateCallback {
    fun onGidUpdated(gid: String?)
}
