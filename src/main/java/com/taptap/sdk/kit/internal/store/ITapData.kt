package com.taptap.sdk.kit.internal.store

import java.io.Serializable

/** One entry of a TapDataStore, ordered by its time. */
interface ITapData<T> : Comparable<T>, Serializable
