/*
 * Holds the SDK's shared kotlinx Json setup, which skips unknown keys, accepts lenient input and
 * writes out fields that only have default values.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString

/** The SDK's JSON settings; the decode helpers answer null for text that does not fit. */
object TapJson {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    inline fun <reified T> encodeToString(value: T): String = json.encodeToString(value)

    /**
     * Any parse error or type mismatch becomes null, so a caller cannot tell bad text apart from
     * other kinds of failure.
     */
    inline fun <reified T> decodeFromString(text: String): T? =
        try { json.decodeFromString<T>(text) } catch (e: Exception) { null }

    inline fun <reified T> decodeFromJsonElement(element: JsonElement): T? =
        try { json.decodeFromJsonElement<T>(element) } catch (e: Exception) { null }
}
