/*
 * Represents one analytics event: a type, an optional name, a JSON property bag, a random UUID and
 * a creation timestamp. Events sort by timestamp. For Java serialization, writeReplace swaps the
 * event for a SerializationProxy that holds the properties as a JSON string. On reading, the
 * proxy's readResolve rebuilds the event through the private constructor, so the UUID and time are
 * kept rather than regenerated.
 */
package com.taptap.sdk.core.internal.event

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.store.ITapData
import java.io.ObjectStreamException
import java.io.Serializable
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@Keep
class TapEventBean : ITapData<TapEventBean> {
    val eventType: String
    val eventName: String?
    val eventUUID: String

    val timeMillis: Long
    var properties: JSONObject

    constructor(
        eventType: String,
        eventName: String?,
        properties: JSONObject?,
    ) {
        this.eventType = eventType
        this.eventName = eventName
        // Each new event gets a fresh UUID and the current wall-clock time; only the private
        // constructor can restore earlier values.
        eventUUID = UUID.randomUUID().toString()
        timeMillis = System.currentTimeMillis()
        // A null argument becomes an empty object, so properties is never null.
        this.properties = properties ?: JSONObject()
    }

    private constructor(
        type: String,
        eventName: String?,
        eventUUID: String,
        timeMillis: Long,
        jsonString: String,
    ) {
        eventType = type
        this.eventName = eventName
        this.eventUUID = eventUUID
        this.timeMillis = timeMillis

        // Text that cannot be parsed is logged and replaced by an empty object, so restoring an
        // event does not fail on bad JSON.
        properties = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            TapLogger.logd(TAG, e)
            JSONObject()
        }
    }

    override fun compareTo(other: TapEventBean): Int {
        // Orders by time ascending: an event at 1000 ms sorts before one at 2000 ms, and equal
        // times give 0 even when the UUIDs differ.
        return timeMillis.compareTo(other.timeMillis)
    }

    override fun toString(): String {
        // Only the properties are printed, not the type, name or UUID.
        return properties.toString()
    }

    @Throws(ObjectStreamException::class)
    private fun writeReplace(): Any? {
        // Properties travel as a string because org.json's JSONObject is not Serializable.
        return SerializationProxy(
            eventType,
            eventName,
            eventUUID,
            timeMillis,
            properties.toString()
        )
    }

    @Keep
    class SerializationProxy(
        val eventType: String,
        val eventName: String?,
        val eventUUID: String,
        val timeMillis: Long,
        val jsonString: String,
    ) :
        Serializable {

        @Throws(JSONException::class, ObjectStreamException::class)
        private fun readResolve(): Any {
            return TapEventBean(
                type = eventType,
                eventName = eventName,
                eventUUID = eventUUID,
                timeMillis = timeMillis,
                jsonString = jsonString
            )
        }

        companion object {
            /**
             * Changing this value stops previously written proxies from deserializing.
             */
            private const val serialVersionUID = 20230323002L
        }
    }

    companion object {
        private const val TAG = "TapEventBean"
    }
}
