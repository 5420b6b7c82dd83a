/*
 * Keeps process-wide openlog settings and turns log calls into queued records. init stores the
 * client id, token and region only on its first call, then flushes both persisted queues. logInner
 * hands each event to the single-thread executor of the queue for its type. There a record is
 * built from caller properties, cached general properties, per-project dynamic properties and the
 * action, then added to that queue. Business records flatten caller properties into content
 * entries, while technology records pack them into one JSON args entry.
 */
package com.taptap.sdk.openlog.internal

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.openlog.internal.bean.TapLog
import com.taptap.sdk.openlog.internal.bean.TapLogContent
import com.taptap.sdk.openlog.internal.log.TapLogStoreBean
import com.taptap.sdk.openlog.internal.log.business.TapLogBusinessQueue
import com.taptap.sdk.openlog.internal.log.technology.TapLogTechnologyQueue
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("StaticFieldLeak")
object TapOpenlogInner {

    private const val TAG = "TapTapOpenlog"

    /**
     * Region defaults to 0 and credentials to empty strings until init or the setters below assign
     * them.
     */
    private var regionType: Int = 0

    private var clientId: String = ""
    private var clientToken: String = ""

    /**
     * Computed once, on the first record build on an executor thread, and reused for every later
     * record of both types.
     */
    private val generalParameter: Map<String, String> by lazy {
        TapOpenlogParameterKit.obtainGeneralProperties(TapTapKit.getContext())
    }
    private val initialized = AtomicBoolean(false)

    @Synchronized
    fun init(
        clientId: String,
        clientToken: String,
        regionType: Int,
    ) {
        // With @Synchronized, this flag lets only the first call store values and flush; later
        // calls change nothing, even with different credentials.
        if (initialized.compareAndSet(false, true)) {
            setClientId(clientId)
            setClientToken(clientToken)
            setRegionType(regionType)

            // 刷新存在本地的日志
            TapLogBusinessQueue.flush()
            TapLogTechnologyQueue.flush()
            TapLogger.logd(
                TAG, "initialized" +
                        "\nclientId = $clientId, regionType = $regionType"
            )
        }
    }

    fun isInitialized(): Boolean {
        return initialized.get()
    }

    @WorkerThread
    private fun buildBusinessBean(// TapOpenlogType.Business
        sdkProject: String,
        action: String,
        properties: Map<*, *>? = null
    ): TapLogStoreBean {
        val time = System.currentTimeMillis()
        // Time is whole seconds since the epoch, so 1700000000123 ms becomes 1700000000; the
        // millisecond value goes to the store bean.
        val tapLog = TapLog((time / 1000).toInt())

        // 创建参数映射
        val params: MutableMap<String, String?> = mutableMapOf()
        // 添加业务参数
        properties?.forEach { (key, value) ->
            if (key is String && key.isNotEmpty() && (value == null || value is String)) {
                // Only non-empty String keys with a String or null value pass; an Int value or an
                // empty key is skipped, and null stays as a null content value.
                params[key] = value as? String
            }
        }
        //添加通用参数
        generalParameter.keys.forEach { key ->
            params[key] = generalParameter[key]
        }
        // 添加动态参数
        val dynamicPropertiesMap =
            TapOpenlogParameterKit.obtainDynamicProperties(TapTapKit.getContext(), sdkProject)
        // Writes run in the order caller, general, dynamic, action, so a later source overwrites
        // an earlier one with the same key, and action always wins.
        dynamicPropertiesMap.keys.forEach { key ->
            params[key] = dynamicPropertiesMap[key]
        }

        // 添加 action参数
        params["action"] = action

        // 将参数写入 content 列表
        for (key in params.keys) {
            // mutableMapOf keeps insertion order, so content lists keys by first insertion even
            // when a later source overwrote the value.
            tapLog.content.add(TapLogContent(key, params[key]))
        }

        // 返回包含构建的 TapLog 的 TapLogStoreBean 对象
        return TapLogStoreBean(action, time, tapLog)
    }

    @WorkerThread
    private fun buildTechnologyBean(// TapOpenlogType.Technology
        sdkProject: String,
        action: String,
        properties: Map<*, *>? = null
    ): TapLogStoreBean {
        val time = System.currentTimeMillis()
        val tapLog = TapLog((time / 1000).toInt())

        // 创建参数映射
        val params: MutableMap<String, String?> = mutableMapOf()
        // Caller properties go into this JSON object rather than params, so they cannot clash with
        // general, dynamic or action keys.
        val jsonObject = JSONObject()
        // 添加业务参数
        properties?.forEach { (key, value) ->
            if (key is String && key.isNotEmpty() && (value == null || value is String)) {
                // org.json put with a null value removes the key, so null properties are absent
                // from args, unlike in business records.
                jsonObject.put(key, value)
            }
        }
        //添加通用参数
        generalParameter.keys.forEach { key ->
            params[key] = generalParameter[key]
        }
        // 添加动态参数
        val dynamicPropertiesMap =
            TapOpenlogParameterKit.obtainDynamicProperties(TapTapKit.getContext(), sdkProject)
        dynamicPropertiesMap.keys.forEach { key ->
            params[key] = dynamicPropertiesMap[key]
        }

        // 添加 action参数
        params["action"] = action

        // 将参数写入 content 列表
        for (key in params.keys) {
            tapLog.content.add(TapLogContent(key, params[key]))
        }
        // args is always the last entry; with no valid properties it is the string {}.
        tapLog.content.add(TapLogContent("args", jsonObject.toString()))

        // 返回包含构建的 TapLog 的 TapLogStoreBean 对象
        return TapLogStoreBean(action, time, tapLog)
    }

    /**
     * 日志记录方法
     *
     * @param eventType 日志类型
     * @param action 行为
     * @param properties 自定义参数
     * @param sdkProject 工程名
     */
    internal fun logInner(
        eventType: TapOpenlogType,
        sdkProject: String,
        action: String,
        properties: Map<*, *>? = null
    ) {
        when (eventType) {
            TapOpenlogType.Business -> {
                val singleThreadExecutor = TapLogBusinessQueue.getSingleThreadExecutor()
                // Each queue has its own single thread, so records of one type are built and added
                // in call order, and the caller returns at once.
                singleThreadExecutor.execute {
                    try {
                        val bean = buildBusinessBean(
                            sdkProject, action, properties
                        )
                        TapLogBusinessQueue.add(bean) //添加到业务队列
                    } catch (e: Exception) {
                        // A failure while building or adding is logged, and only this event is
                        // dropped.
                        TapLogger.loge(TAG, throwable = e)
                    }
                }
            }

            TapOpenlogType.Technology -> {
                val singleThreadExecutor = TapLogTechnologyQueue.getSingleThreadExecutor()
                singleThreadExecutor.execute {
                    try {
                        val bean = buildTechnologyBean(
                            sdkProject, action, properties
                        )
                        TapLogTechnologyQueue.add(bean) //添加到技术队列
                    } catch (e: Exception) {
                        TapLogger.loge(TAG, throwable = e)
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * These setters do not check the initialized flag, so they can change values after init.
     */
    internal fun setRegionType(type: Int) {
        regionType = type
    }

    internal fun setClientToken(clientToken: String) {
        TapOpenlogInner.clientToken = clientToken
    }

    internal fun setClientId(clientId: String) {
        TapOpenlogInner.clientId = clientId
    }

    internal fun getRegionType(): Int {
        return regionType
    }

    internal fun getClientToken(): String {
        return clientToken
    }

    internal fun getClientId(): String {
        return clientId
    }
}
