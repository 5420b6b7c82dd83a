/*
 * add stores an event from the caller's thread and starts a flush once enough have gathered. flush
 * and both answer callbacks do their store work on one single-thread executor, so reading a batch
 * and clearing it never overlap. A batch is read with obtainData and turned into one JSON body.
 * The host follows the region of TapTapSdkInner's options. After the answer, clearInFlightAndStats
 * runs with false on success and true on error.
 */
package com.taptap.sdk.core.internal.event

import com.taptap.sdk.core.internal.TapTapSdkInner
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.net.TapSdkHttp
import com.taptap.sdk.kit.internal.store.TapDataStore
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The events waiting to be sent, kept in a TapDataStore. They are posted as one batch to the
 * SDK's event endpoint when 20 have gathered or on flush; a failed batch is kept for the next.
 */
internal object TapEventQueue {
    private const val TAG = "TapEventQueue"
    /**
     * Compared with the store's accumulated count; at 20 or more, every further add starts another
     * flush.
     */
    private const val FLUSH_COUNT = 20
    private const val HOST_IO = "tapsdk.tapapis.com"
    private const val HOST_CN = "tapsdk.tapapis.cn"
    private const val PATH = "sdk-core/v1/events"

    /**
     * One thread, so flushes run one at a time, in order, and the clean-up of each answer queues
     * behind them.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Lazy, so the store is made on first use, after TapTapKit has its context.
     */
    private val store by lazy { TapDataStore<TapEventBean>(TapTapKit.context, "tap_events", 1000, 10L * 1024 * 1024) }

    fun getSingleThreadExecutor(): ExecutorService = executor

    fun add(event: TapEventBean) {
        store.addData(event)
        if (store.getAccumulatedDataCount() >= FLUSH_COUNT) flush()
    }

    fun flush() {
        executor.execute {
            val events = store.obtainData()
            // For an empty batch nothing is posted, but the store still gets the same
            // clearInFlightAndStats(false) as after a success.
            if (events.isEmpty()) {
                store.clearInFlightAndStats(false)
                return@execute
            }
            val body = JSONObject().put("events", JSONArray().apply {
                events.forEach {
                    // The properties are copied by reparsing their text, then type, name, uuid and
                    // time are added, replacing properties of the same name.
                    put(JSONObject(it.properties.toString()).put("type", it.eventType).put("name", it.eventName)
                        .put("uuid", it.eventUUID).put("time", it.timeMillis))
                }
            })
            // Region 1 picks the global host; any other value picks the China host.
            val host = if (TapTapSdkInner.sdkOptions.region == 1) HOST_IO else HOST_CN
            TapSdkHttp.post(host, PATH, body, callback = object : TapSdkHttp.HttpCallBack {
                override fun onSuccess(data: JsonObject) {
                    // Queued back on the executor so the clean-up stays in order with later
                    // flushes instead of running on the callback's thread.
                    executor.execute { store.clearInFlightAndStats(false) }
                }

                override fun onError(responseError: TapHttpResponseError?, throwable: Throwable?) {
                    TapLogger.logd(TAG, "send ${events.size} events failed: ${responseError ?: throwable}")
                    // The only place true is passed; the store decides from it what happens to the
                    // batch.
                    executor.execute { store.clearInFlightAndStats(true) }
                }
            })
        }
    }
}
