/*
 * Builds analytics events as JSON and hands them to TapEventQueue. The singleton keeps the state
 * that events share: a user id, common properties, a dynamic-properties provider, general device
 * parameters, a per-process session UUID and a running event counter. initialize must run before
 * most entry points, which otherwise throw TapSdkNotInitializedException. logEventInner reads the
 * user id on the caller's thread. On the queue's single-thread executor it then picks the track,
 * device or user builder by event type and queues the result. Writes to the common properties,
 * user id and provider are guarded by LOCK.
 */
package com.taptap.sdk.core.internal.event

import android.content.Context
import androidx.annotation.WorkerThread
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.internal.TapCoreKit
import com.taptap.sdk.core.internal.TapTapSdkInner
import com.taptap.sdk.core.internal.event.iap.InAppPurchaseManager
import com.taptap.sdk.core.internal.event.playgame.TapPlayGameDurationTracker
import com.taptap.sdk.core.internal.uitl.TapOpenlogHelper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.TapTapServices
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

internal object TapEventLogger {
    private const val TAG = "TapEventLogger"

    /**
     * Guards writes to commonProperties, userId and dynamicProperties; the track builder also
     * copies commonProperties while holding it.
     */
    private val LOCK = ReentrantLock()

    /**
     * Flipped once by initialize through compareAndSet, so repeated initialize calls do nothing;
     * nothing resets it.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Last value applied by setAutoEventEnable; it starts false, so a first call with false
     * returns early and changes nothing.
     */
    private val autoEventEnable = AtomicBoolean(false)

    private val gidInitialized = AtomicBoolean(false)

    /**
     * Default user id for logEventInner, written by setUserId and cleared by clearUser.
     */
    private var userId: String? = null

    /**
     * Filled once by initGeneralParameter and copied into every track event's properties.
     */
    private val generalParameter = JSONObject()

    /**
     * Kept only in memory, so it restarts at 0 in each process.
     */
    private var eventIndex: Long = 0

    /**
     * Generated once when the object is loaded, so every event of one process carries the same
     * value.
     */
    private val sessionUUID: String = UUID.randomUUID().toString()

    /**
     * Caller-supplied properties merged into each track event; edits replace entries in this one
     * instance rather than swapping it.
     */
    private val commonProperties = JSONObject()

    /**
     * Asked for its properties anew on every track event, so its values can differ per event.
     */
    private var dynamicProperties: TapTapEvent.TapEventDynamicProperties? = null


    /**
     * Builds a track event with top-level type, name, client_id, device_id and user_id. Its
     * properties hold the general parameters, device identifiers, a per-event log id, the session,
     * the timestamp and the index, with custom properties added last. It asserts that it is off
     * the main thread and that the event name passes assertEventName before writing anything.
     */
    @WorkerThread
    private fun buildTrackEventBean(
        eventType: TapEventType,
        eventName: String?,
        userId: String?,
        isAutomatically: Boolean,
        eventProperties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        TapCoreKit.assertEventName(eventName)
        val baseObject = JSONObject()
        baseObject.putProperty(
            "type",
            eventType.type
        )
        baseObject.putProperty("name", eventName)
        baseObject.putProperty(
            "client_id",
            TapTapSdkInner.sdkOptions.clientId
        )
        baseObject.putProperty(
            "device_id",
            TapIdentifierUtil.getDeviceId(TapTapSdkInner.applicationContext)
        )
        baseObject.putProperty("user_id", userId)
        val propertiesObject = baseObject.obtainJSONObject("properties")

        propertiesObject.putProperties(generalParameter)

        // A null GID is written as an empty string, so the key is always present.
        propertiesObject.putProperty(
            "gid",
            TapIdentifierUtil.queryGID() ?: ""
        )
        // Region 0 reports the OAID, region 1 the Google advertising id
        when (TapTapSdkInner.sdkOptions.region) {
            0 -> {
                propertiesObject.putProperty(
                    "oaid",
                    TapIdentifierUtil.getOAID()
                )
            }

            1 -> {
                propertiesObject.putProperty(
                    "device_id2",
                    TapIdentifierUtil.getGAID()?.androidAdvertiserIdValue
                )
            }
        }
        propertiesObject.putProperty(
            "open_id",
            TapIdentifierUtil.getOpenId()
        )
        propertiesObject.putProperty(
            "android_id",
            TapIdentifierUtil.getAndroidID(TapTapSdkInner.applicationContext)
        )

        // A fresh UUID for each event, unlike session_uuid, which is shared.
        propertiesObject.putProperty(
            "t_log_id",
            UUID.randomUUID().toString()
        )
        propertiesObject.putProperty(
            "session_uuid",
            sessionUUID
        )
        propertiesObject.putProperty(
            "timestamp",
            System.currentTimeMillis()
        )
        // The first track event of a process gets event_index 1 and the third gets 3; device and
        // user events never increment it.
        eventIndex++
        propertiesObject.putProperty(
            "event_index",
            eventIndex
        )
        if (isAutomatically) {
            propertiesObject.putProperty(
                "is_automatically_log",
                true
            )
        }
        val mergeProperties = JSONObject()
        // The common properties are copied into a new object under LOCK, so concurrent add or
        // clear calls cannot change them mid-merge.
        LOCK.withLock { mergeProperties.putProperties(commonProperties, true) }
        val dynamicPropertiesObject = dynamicProperties?.dynamicProperties
        // Dynamic and per-event properties each go through filterProperties with a label naming
        // the event, then merge in the order common, dynamic, event.
        TapCoreKit.filterProperties(
            "Event[$eventName] dynamicProperties Error",
            dynamicPropertiesObject
        )
        mergeProperties.putProperties(dynamicPropertiesObject, true)
        TapCoreKit.filterProperties(
            "Event[$eventName] Properties Error",
            eventProperties
        )
        mergeProperties.putProperties(eventProperties, true)
        // properties already holds built-in keys such as timestamp and event_index, and the
        // sdkOptions flag chooses the mode used to lay the merged custom properties over them.
        if (TapTapSdkInner.sdkOptions.overrideBuiltInParameters) {
            propertiesObject.putProperties(mergeProperties, true)
        } else {
            propertiesObject.putProperties(mergeProperties, false)
        }
        return TapEventBean(eventType.type, eventName, baseObject)
    }

    /**
     * Builds a user event with no name, device_id or general parameters; its properties hold only
     * sdk_version plus the filtered caller properties, tagged with the passed user id.
     */
    @WorkerThread
    private fun buildUserEventBean(
        eventType: TapEventType,
        userId: String?,
        eventProperties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        val baseObject = JSONObject()
        baseObject.putProperty(
            "type",
            eventType.type
        )
        baseObject.putProperty(
            "client_id",
            TapTapSdkInner.sdkOptions.clientId
        )
        baseObject.putProperty(
            "user_id",
            userId
        )
        val propertiesObject = baseObject.obtainJSONObject("properties")

        propertiesObject.putProperty(
            "sdk_version",
            "4.0.18"
        )
        TapCoreKit.filterProperties(
            "UserEvent[$eventType] Properties Error",
            eventProperties
        )
        propertiesObject.putProperties(eventProperties, true)
        return TapEventBean(eventType.type, null, baseObject)
    }

    /**
     * Builds a device event shaped like a user event but carrying device_id instead of user_id;
     * like the other builders, it asserts it is off the main thread.
     */
    private fun buildDeviceEventBean(eventType: TapEventType, eventProperties: JSONObject?): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        val baseObject = JSONObject()
        baseObject.putProperty("type", eventType.type)
        baseObject.putProperty("client_id", TapTapSdkInner.sdkOptions.clientId)
        baseObject.putProperty(
            "device_id",
            TapIdentifierUtil.getDeviceId(TapTapSdkInner.applicationContext)
        )
        val propertiesObject = baseObject.obtainJSONObject("properties")

        propertiesObject.putProperty(
            "sdk_version",
            "4.0.18"
        )
        TapCoreKit.filterProperties(
            "DeviceEvent[$eventType] Properties Error",
            eventProperties
        )
        propertiesObject.putProperties(eventProperties, true)
        return TapEventBean(eventType.type, null, baseObject)
    }

    /**
     * Runs once from initialize, which fills the shared generalParameter object in place.
     */
    private fun initGeneralParameter(context: Context) {
        TapEventParameterKit.fillingGeneralParameter(context, generalParameter)
        TapLogger.logd(TAG, "init generalParameter = \n$generalParameter")
    }

    /**
     * In region 0 it queries the OAID asynchronously and forwards it, with null sent as an empty
     * string, through setOaid to the TapTapHeartbeat service if that service is found. In region 1
     * it only logs the GAID, and other regions do nothing.
     */
    private fun initSecretParameter() {
        when (TapTapSdkInner.sdkOptions.region) {
            0 -> {
                TapIdentifierUtil.queryOAID {
                    TapLogger.logd(TAG, "TapOAIDUtil.queryOAID = $it")
                    TapTapServices.find("TapTapHeartbeat")?.execute(
                        TapTapSdkInner.applicationContext,
                        "setOaid",
                        mapOf(
                            "oaid" to (it ?: "")
                        )
                    )
                }
            }

            1 -> {
                TapIdentifierUtil.queryGAID {
                    TapLogger.logd(TAG, "TapGAIDUtil.queryGAID = $it")
                }
            }
        }
    }

    /**
     * Synchronized and guarded by compareAndSet, so only the first call fills the parameters,
     * starts identifier queries and the play-duration tracker, and reports the init log.
     */
    @JvmStatic
    @Synchronized
    internal fun initialize(context: Context) {
        if (initialized.compareAndSet(false, true)) {
            TapLogger.logi("TapTapSdk", "TapEvent initialize start")
            initGeneralParameter(context)
            initSecretParameter()
            TapPlayGameDurationTracker.initializeIfNotInitialized()
            TapOpenlogHelper.reportTechnicalLog("event__init")
            TapLogger.logi("TapTapSdk", "TapEvent initialize end")
        }
    }

    private fun isInitialized(): Boolean {
        return initialized.get()
    }

    /**
     * Used as the first step of most entry points, so calls made before initialize throw instead
     * of touching state.
     */
    private fun validateInitialized() {
        if (!isInitialized()) {
            throw TapSdkNotInitializedException("The TapEvent has not been initialized successfully, Please call TapTapSdk.init to initialize before calling.")
        }
    }

    /**
     * Unlike addCommonProperty, the whole object goes through filterProperties before being
     * merged.
     */
    @Throws(JSONException::class)
    internal fun addCommonProperties(properties: JSONObject?) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "addCommonProperties = \n$properties")
            TapCoreKit.filterProperties("addCommonProperties Error", properties)
            commonProperties.putProperties(properties, true)
        }
    }

    /**
     * The single key and value are put without filterProperties.
     */
    internal fun addCommonProperty(key: String, value: Any) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "addCommonProperty key = $key, value = $value")
            commonProperties.putProperty(key, value)
        }
    }

    /**
     * Removes the keys through the key iterator, so the same JSONObject instance stays in use.
     */
    internal fun clearAllCommonProperties() {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearAllCommonProperties")
            val iterator = commonProperties.keys()
            while (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
    }

    /**
     * Keys that are not present are simply skipped, since JSONObject.remove tolerates missing
     * names.
     */
    internal fun clearCommonProperties(vararg keys: String) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearCommonProperty = ${keys.toList()}")
            for (s in keys) {
                commonProperties.remove(s)
            }
        }
    }

    /**
     * Afterwards, events that use the default user id carry a null user_id.
     */
    internal fun clearUser() {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearUser")
            userId = null
        }
    }

    internal fun flush() {
        validateInitialized()
        TapLogger.logd(TAG, "flush")
        TapEventQueue.flush()
    }

    /**
     * Read without LOCK, so it returns whatever value was last written.
     */
    internal fun getUserId(): String? {
        return userId
    }

    /**
     * The default user id is taken when the call is made, so a later setUserId does not change an
     * already queued event. Building runs on the queue's executor, and any exception it throws is
     * logged and the event dropped instead of reaching the caller.
     */
    @JvmOverloads
    internal fun logEventInner(
        eventType: TapEventType,
        eventName: String?,
        isAutomatically: Boolean,
        properties: JSONObject?,
        userId: String? = TapEventLogger.userId
    ) {
        validateInitialized()
        TapLogger.logd(
            TAG,
            "logEventInner eventType = $eventType , eventName = $eventName , properties = \n$properties"
        )
        TapEventQueue.getSingleThreadExecutor().execute {
            try {
                // eventName and isAutomatically reach only the track builder; device events ignore
                // userId as well.
                val event = when (eventType) {
                    TapEventType.TRACK -> buildTrackEventBean(
                        eventType, eventName, userId, isAutomatically, properties
                    )

                    TapEventType.DEVICE_INITIALISE,
                    TapEventType.DEVICE_UPDATE,
                    TapEventType.DEVICE_ADD -> buildDeviceEventBean(eventType, properties)

                    TapEventType.USER_INITIALISE,
                    TapEventType.USER_UPDATE,
                    TapEventType.USER_ADD -> buildUserEventBean(eventType, userId, properties)
                }
                TapLogger.logi(
                    "TapTapSdk",
                    "TapEvent insert event waiting to be send , eventType[$eventType]${if (eventName.isNullOrEmpty()) "" else " eventName[$eventName]"}."
                )
                TapEventQueue.add(event)
            } catch (th: Exception) {
                TapLogger.loge(TAG, throwable = th)
            }
        }
    }

    /**
     * Passing null removes the provider, and later track events then get no dynamic properties.
     */
    internal fun registerDynamicProperties(eventDynamicProperties: TapTapEvent.TapEventDynamicProperties?) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "registerDynamicProperties")
            dynamicProperties = eventDynamicProperties
        }
    }

    /**
     * This runs without the initialize check, and repeated calls with the same value return at
     * once. Enabling turns on IAP auto logging only in region 1 with autoIAPEventEnabled set;
     * disabling never turns it back off.
     */
    internal fun setAutoEventEnable(enable: Boolean) {
        if (autoEventEnable.get() == enable)
            return
        autoEventEnable.set(enable)
        TapLogger.logd(TAG, "autoEventEnable = $enable")
        TapPlayGameDurationTracker.setAutoEventEnable(enable)
        if (TapTapSdkInner.sdkOptions.region == 1
            && enable && TapTapSdkInner.sdkOptions.autoIAPEventEnabled
        ) {
            TapLogger.logd(TAG, "InAppPurchaseManager setEnable true")
            InAppPurchaseManager.setEnableAutoLogging(true)
        }
        TapLogger.logi("TapTapSdk", "TapEvent setAutoEventEnable = $enable")
    }

    internal fun setUserId(userId: String) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "setUserId = $userId")
            this.userId = userId
        }
    }

    /**
     * Throws TapSdkException naming the calling method when no user id is set or it is empty, so
     * user-event entry points can require setUserId first.
     */
    internal fun validateUserId(methodName: String) {
        if (userId.isNullOrEmpty()) {
            throw TapSdkException("$methodName method called error, TapEvent.setUser method not called, please call setUser method first.")
        }
    }
}
