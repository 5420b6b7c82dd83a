package com.taptap.sdk.kit.internal.store

import android.content.Context
import com.taptap.sdk.kit.internal.TapLogger
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * A bounded queue of entries waiting to be sent, kept in a file of the app so that it outlives the
 * process. obtainData hands out the waiting entries and marks them in flight; clearInFlightAndStats
 * drops them after a send (false) or puts them back after a failed one (true), as the openlog queue calls it.
 */
class TapDataStore<T : ITapData<T>>(
    context: Context,
    name: String,
    private val maxCount: Int,
    private val maxBytes: Long,
) {
    private val file = File(context.filesDir, "tap_store_$name")
    private val waiting = mutableListOf<T>()
    private val inFlight = mutableListOf<T>()

    init {
        load()
    }

    @Synchronized
    fun addData(data: T) {
        waiting.add(data)
        while (waiting.size > maxCount) waiting.removeAt(0)
        save()
    }

    @Synchronized
    fun getAccumulatedDataCount(): Int = waiting.size

    @Synchronized
    fun obtainData(): List<T> {
        inFlight.addAll(waiting.sorted())
        waiting.clear()
        return inFlight.toList()
    }

    @Synchronized
    fun clearInFlightAndStats(failed: Boolean) {
        if (failed) waiting.addAll(0, inFlight)
        inFlight.clear()
        save()
    }

    private fun save() {
        try {
            ObjectOutputStream(file.outputStream()).use { it.writeObject(ArrayList(inFlight + waiting)) }
            if (file.length() > maxBytes && waiting.isNotEmpty()) {
                waiting.removeAt(0)
                save()
            }
        } catch (e: Exception) {
            TapLogger.logd("TapDataStore", "save ${file.name} failed", e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        if (!file.exists()) return
        try {
            ObjectInputStream(file.inputStream()).use { waiting.addAll(it.readObject() as List<T>) }
        } catch (e: Exception) {
            TapLogger.logd("TapDataStore", "load ${file.name} failed", e)
        }
    }
}
