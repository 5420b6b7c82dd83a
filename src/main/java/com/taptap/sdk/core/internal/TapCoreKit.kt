/*
 * Validates SDK input against one shared limit of 256 characters. The assert methods throw
 * TapInvalidDataException for bad user IDs and event names. checkKey and checkValue only log a
 * warning and return false, so callers can drop the bad entry. filterProperties ties the two
 * checks together: it walks a JSONObject and deletes every property whose key or value fails,
 * after checkValue may already have pruned non-text items from array values. The thread assertions
 * compare the calling thread's Looper with the main Looper and throw AssertionError on a mismatch.
 */
package com.taptap.sdk.core.internal

import android.os.Looper

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapInvalidDataException

import java.util.Date

import kotlinx.serialization.json.JsonNull

import org.json.JSONArray
import org.json.JSONObject

internal object TapCoreKit {
    /**
     * Inclusive upper bound shared by all checks here: a string of exactly 256 characters passes,
     * and one of 257 fails.
     */
    private const val MAX_LENGTH = 256
    private const val TAG = "TapCoreKit"

    /**
     * Emptiness is checked before length, so an empty ID gets the empty message; nothing is
     * trimmed, so an ID made only of spaces passes.
     */
    fun assertUserId(userId: String) {
        if (userId.isEmpty()) {
            throw TapInvalidDataException("The userId is empty.")
        } else if (userId.length > MAX_LENGTH) {
            throw TapInvalidDataException("The userId is too long, max length is $MAX_LENGTH.")
        }
    }

    @JvmStatic
    fun assertEventName(eventName: String?) {
        // Unlike assertUserId, this accepts null and treats it like an empty name; the smart cast
        // after isNullOrEmpty makes eventName non-null for the length check.
        if (eventName.isNullOrEmpty()) {
            throw TapInvalidDataException("The eventName is empty.")
        } else if (eventName.length > MAX_LENGTH) {
            throw TapInvalidDataException("The eventName is too long, max length is $MAX_LENGTH.")
        }
    }

    @JvmStatic
    fun checkKey(errorTitle: String, key: String?): Boolean {
        val message: String = if (key.isNullOrEmpty()) {
            "$errorTitle, The key is empty. The error property has been removed"
        } else if (key.length > MAX_LENGTH) {
            "$errorTitle, The key is too long, max length is $MAX_LENGTH. The error property has been removed.\n" +
                    "[key='$key']"
        } else {
            // Valid keys return from inside the if-expression, so the warning below is reached
            // only from the two failure branches.
            return true
        }
        TapLogger.logw(message = message)
        return false
    }

    fun checkValue(errorTitle: String, key: String, value: Any?): Boolean {
        val message: String
        when (value) {
            is CharSequence -> {
                // length check
                return if (value.length > MAX_LENGTH) {
                    message = "$errorTitle, The value is too long, max length is $MAX_LENGTH. The error property has been removed.\n" +
                            "[key='$key', value='$value']"
                    TapLogger.logw(message = message)
                    false
                } else {
                    true
                }
            }
            is JsonNull -> {
                return true
            }
            is Number, is Boolean, is Date -> {
                // Numbers, booleans and dates are accepted with no size check.
                return true
            }
            is JSONArray -> {
                with(value) {
                    // Walks indices from last to first so that remove(index) does not shift
                    // positions still to be visited; for ["a", 1, "b"], index 1 is removed and the
                    // array becomes ["a", "b"].
                    for (index in (0 until length()).reversed()) {
                        val subValue = get(index)
                        if (subValue !is CharSequence) {
                            TapLogger.logw(
                                message = "$errorTitle, The value is JSONArray, " +
                                        "it only supports children of the text type. The error property has been removed.\n" +
                                        " [key='$key', index = '$index', value='$subValue']"
                            )
                            remove(index)
                        }
                    }
                }
                // The array is changed in place and always kept, even if every child was removed
                // and it is now empty.
                return true
            }
            else -> {
                // Any other type, null and nested JSONObject included, is rejected.
                message = "$errorTitle, The property value must be an instance of CharSequence/Number/Boolean/JSONArray/Date. The error property has been removed.\n" +
                        "[key='$key', value='$value']"
                TapLogger.logw(message = message)
                return false
            }
        }
    }

    /*
     * 过滤符合规则的属性
     * */
    fun filterProperties(errorTitle: String, dynamicProperties: JSONObject?) {
        if (null == dynamicProperties) {
            return
        }
        // Removal goes through the key iterator rather than the object, so the loop can carry on
        // over the remaining keys.
        with(dynamicProperties.keys()) {
            while (hasNext()) {
                val key = next()
                // The key is checked first; a bad key skips the value check entirely.
                if (!checkKey(errorTitle, key)) {
                    remove()
                    continue
                }
                val value = dynamicProperties[key]
                if (!checkValue(errorTitle, key, value)) {
                    remove()
                }
            }
        }
    }

    @JvmStatic
    private fun isMainThread(): Boolean {
        // myLooper() is null on a thread without a Looper, which compares unequal to the main
        // Looper and so counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper()
    }

    @JvmStatic
    fun assertIsMainThread() {
        if (!isMainThread()) throw AssertionError("Call must be made on the main thread")
    }

    @JvmStatic
    fun assertIsNotMainThread() {
        if (isMainThread()) throw AssertionError("Call cannot be made on the main thread")
    }
}
