package com.taptap.sdk.core.internal.event

import org.json.JSONObject

/** Puts one property; a null value removes the key. */
fun JSONObject.putProperty(key: String, value: Any?) {
    if (value == null) remove(key) else put(key, value)
}

/** Copies every property of other; an existing key is kept unless override is true. */
fun JSONObject.putProperties(other: JSONObject?, override: Boolean = true) {
    other?.keys()?.forEach { key ->
        if (override || !has(key)) put(key, other.get(key))
    }
}

/** The object under key, made and put there when missing. */
fun JSONObject.obtainJSONObject(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }
