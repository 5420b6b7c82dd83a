/*
 * Drives a device-id flow: init loads the native themis library for the chosen region, then asks
 * for the OAID (region 0) or the GAID (region 1). The advertise-id callback moves the step from
 * INITED to ADVERTISE_ID_FETCHED and calls checkWithStep. That hands the id to native code, reads
 * the native themis data and, once fetchGIdIfNotFetched has set canFetchRemote, posts that data to
 * the query host. The query starts whichever of the advertise id and fetchGIdIfNotFetched comes
 * first, because both paths re-run checkWithStep. The HTTP result ends in GID_FETCHED, stores a
 * non-empty gid and passes it, or null, to every registered callback.
 */
package com.taptap.sdk.gid

import androidx.annotation.Keep
import com.taptap.sdk.gid.internal.bean.TapGid
import com.taptap.sdk.gid.internal.bean.TapThemisData
import com.taptap.sdk.gid.internal.util.TapOpenlogHelper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.net.TapSdkHttp
import com.taptap.sdk.kit.internal.net.backoff.TapBackOff
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

@Keep
internal class ThemisRemote {
    /**
     * Region selector: 0 picks the OAID and the CN hosts, and 1 picks the GAID and the COM hosts.
     * Any other value still uses the CN hosts but queries no advertise id, so the step stays at
     * INITED.
     */
    private var regionType: Int = 0
    /**
     * Set while a gid query is in flight. queryGid and fetchGIdIfNotFetched return early while it
     * is true, and both HTTP callbacks clear it.
     */
    private var isFetching: Boolean = false
    /**
     * Set by fetchGIdIfNotFetched; the THEMIS_FETCHED step queries the gid only once this is true.
     */
    internal var canFetchRemote: Boolean = false
    @Volatile
    private var themisData: TapThemisData? = null
    @Volatile
    private var gid: String? = null

    /**
     * Both ids start at the ADVERTISE_ID_IDLE sentinel, and isAdvertiseInited treats any other
     * value, null included, as fetched.
     */
    @Volatile
    private var gaid: String? = ADVERTISE_ID_IDLE
    @Volatile
    private var oaid: String? = ADVERTISE_ID_IDLE

    /**
     * Current position in the flow. setOAID and setGAID act only at INITED, so a second
     * advertise-id callback is ignored.
     */
    private var step: ThemisStep = ThemisStep.IDLE

    private val hasInit = AtomicBoolean(false)
    /**
     * Listeners for the gid result, filled by register and emptied by unregister; notifyGId calls
     * them in insertion order.
     */
    private val callbacks = ArrayList<(gid: String?) -> Unit>()

    private fun notifyGId(gid: String?) {
        callbacks.forEach { callback ->
            callback.invoke(gid)
        }
    }

    private fun getQueryHost(): String {
        return if (regionType == 1) {
            GID_QUERY_HOST_COM
        } else {
            GID_QUERY_HOST_CN
        }
    }

    private fun getThemisHost(): String {
        return if (regionType == 1) {
            THEMIS_HOST_COM
        } else {
            THEMIS_HOST_CN
        }
    }

    /**
     * Example: "0000-00" gives true, "a0-0" gives false and null gives false, while an empty
     * string gives true because the pattern allows zero characters. setOAID and setGAID store null
     * instead of the raw id on a true result.
     */
    private fun isStringMadeOfZeroAndDash(str: String?): Boolean {
        return try {
            val regex = "^[0\\-]*$".toRegex()
            str?.matches(regex) ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Does nothing while a query runs or when themisId is null or empty. Otherwise it posts
     * platform and metadata as JSON to URL_QUERY on the region's query host with exponential
     * backoff.
     */
    private fun queryGid(themisId: String?) {
        TapOpenlogHelper.reportTechnicalLog("query_gid_method_in", mapOf("isFetching" to isFetching.toString(), "themisId" to themisId))
        TapLogger.logd(TAG, "queryGid in, isFetching = $isFetching, themisId = $themisId")
        if (isFetching) return
        if (themisId.isNullOrEmpty()) return
        TapOpenlogHelper.reportTechnicalLog("query_gid_start")
        TapLogger.logd(TAG, "queryGid Start")
        isFetching = true
        val params = JSONObject().apply {
            put("platform", "android")
            put("metadata", themisId)
        }
        val queryHost = getQueryHost()
        TapOpenlogHelper.reportTechnicalLog("http_execute", mapOf("metadata" to themisId, "platform" to "android", "url" to "https://$queryHost/$URL_QUERY"))
        TapSdkHttp.post(
            queryHost,
            URL_QUERY,
            params,
            Random.nextLong(600),
            backOff = TapBackOff.Exponential(),
            object : TapSdkHttp.HttpCallBack {
                // A failure still finishes the flow: the step becomes GID_FETCHED and the
                // callbacks get null. errorJson is null if encoding the error fails.
                override fun onError(responseError: TapHttpResponseError?, throwable: Throwable?) {
                    TapLogger.logd(
                        TAG,
                        "queryGid onError, responseError = ${responseError?.code}, ${responseError?.msg}, throwable = ${throwable?.message}"
                    )
                    val errorJson = try {
                        TapJson.json.encodeToString<TapHttpResponseError?>(responseError)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", null, e)
                        null
                    }
                    TapOpenlogHelper.reportTechnicalLog("http_failure", mapOf("data" to errorJson, "throwable" to throwable?.message.toString()))
                    step = ThemisStep.GID_FETCHED
                    notifyGId(null)
                    isFetching = false
                }

                override fun onSuccess(data: JsonObject) {
                    TapLogger.logd(TAG, "queryGid onSuccess json = \n$data")
                    // A body that fails to decode as TapGid yields null, which is handled like a
                    // missing id.
                    val tapGid = try {
                        TapJson.json.decodeFromJsonElement<TapGid>(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", null, e)
                        null
                    }
                    val id = tapGid?.id
                    TapOpenlogHelper.reportTechnicalLog("http_successful", mapOf("data" to data.toString(), "id" to id))
                    // Only a non-empty id is stored and passed to the callbacks; otherwise they get null.
                    val fetched = id?.takeIf { it.isNotEmpty() }
                    if (fetched != null) {
                        gid = fetched
                    }
                    step = ThemisStep.GID_FETCHED
                    notifyGId(fetched)
                    isFetching = false
                }
            })
    }

    /**
     * The result arrives asynchronously through setOAID or setGAID, which continue the flow.
     */
    private fun startQueryAdvertiseId() {
        if (regionType == 0) {
            TapOpenlogHelper.reportTechnicalLog("start_query_advertise_id_oaid")
            TapLogger.logd(TAG, "startQueryAdvertiseId OAID")
            TapIdentifierUtil.queryOAID { oaid ->
                TapOpenlogHelper.reportTechnicalLog("start_query_advertise_id_fetched", mapOf("oaid" to oaid))
                TapLogger.logd(TAG, "startQueryAdvertiseId Fetched, OAID=$oaid")
                setOAID(oaid)
            }
        } else if (regionType == 1) {
            TapOpenlogHelper.reportTechnicalLog("start_query_advertise_id_gaid")
            TapLogger.logd(TAG, "startQueryAdvertiseId GAID")
            TapIdentifierUtil.queryGAID { gaid ->
                TapOpenlogHelper.reportTechnicalLog("start_query_advertise_id_fetched", mapOf("gaid" to gaid?.androidAdvertiserIdValue))
                TapLogger.logd(TAG, "startQueryAdvertiseId Fetched, GAID=$gaid")
                setGAID(gaid?.androidAdvertiserIdValue)
            }
        }
    }

    @Synchronized
    private fun setOAID(oaid: String?) {
        if (step == ThemisStep.INITED) {
            // All-zero or dash-only ids are stored as null. Null still differs from
            // ADVERTISE_ID_IDLE, so isAdvertiseInited passes and the flow continues without an
            // advertise id.
            this.oaid = if (isStringMadeOfZeroAndDash(oaid)) null else oaid
            step = ThemisStep.ADVERTISE_ID_FETCHED
            TapOpenlogHelper.reportTechnicalLog("set_oaid", mapOf("oaid" to oaid))
            TapLogger.logd(TAG, "setOAID, OAID = $oaid")
            checkWithStep()
        }
    }

    @Synchronized
    private fun setGAID(gaid: String?) {
        if (step == ThemisStep.INITED) {
            this.gaid = if (isStringMadeOfZeroAndDash(gaid)) null else gaid
            step = ThemisStep.ADVERTISE_ID_FETCHED
            TapOpenlogHelper.reportTechnicalLog("set_gaid", mapOf("gaid" to gaid))
            TapLogger.logd(TAG, "setGAID, GAID = $gaid")
            checkWithStep()
        }
    }

    // Advances the flow: advertise id -> native themis data -> remote gid query
    private fun checkWithStep() {
        when (step) {
            ThemisStep.IDLE -> Unit
            ThemisStep.INITED -> Unit
            ThemisStep.ADVERTISE_ID_FETCHED -> {
                try {
                    if (isAdvertiseInited()) {
                        // The GAID takes precedence over the OAID. For example, a gaid of "abc"
                        // gives "G:abc", and setAdid receives length 5. Nothing is passed to
                        // native code when both ids are null or empty.
                        val id = when {
                            !gaid.isNullOrEmpty() -> "G:$gaid"
                            !oaid.isNullOrEmpty() -> "O:$oaid"
                            else -> null
                        }
                        if (!id.isNullOrEmpty()) setAdid(id, id.length)

                        // A null, empty or undecodable native result leaves themisData null. The
                        // step still advances, and THEMIS_FETCHED then skips the query.
                        themisData = getOneidData()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let {
                                try {
                                    TapJson.json.decodeFromString<TapThemisData>(it)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", null, e)
                                    null
                                }
                            }

                        TapOpenlogHelper.reportTechnicalLog("themis_data", mapOf("code" to themisData?.code?.toString(), "data" to themisData?.data))
                        TapLogger.logd(
                            TAG,
                            "themisData, code=${themisData?.code}, length=${themisData?.length}, data=${themisData?.data}"
                        )

                        // Recursing moves straight on to THEMIS_FETCHED, so the query can start in
                        // the same call when canFetchRemote is already true.
                        step = ThemisStep.THEMIS_FETCHED
                        checkWithStep()
                    }
                } catch (e: java.lang.Exception) {
                    // An exception here leaves the step at ADVERTISE_ID_FETCHED, so a later
                    // fetchGIdIfNotFetched re-enters this branch.
                    e.printStackTrace()
                }
            }
            ThemisStep.THEMIS_FETCHED -> {
                TapOpenlogHelper.reportTechnicalLog("checkwithstep_themis_fetched_in", mapOf("canFetchRemote" to canFetchRemote.toString(), "themisData_data" to themisData?.data))
                TapLogger.logd(TAG,
                    "checkWithStep THEMIS_FETCHED in,  canFetchRemote=$canFetchRemote, themisData?.data=${themisData?.data}"
                )
                if (canFetchRemote && !themisData?.data.isNullOrEmpty()) {
                    queryGid(themisData?.data)
                }
            }
            // GID_FETCHED is final: nothing resets the step, so later fetchGIdIfNotFetched calls
            // start no new query.
            ThemisStep.GID_FETCHED -> Unit
        }
    }

    private fun isAdvertiseInited(): Boolean {
        // Example: after setOAID stores null for an all-zero OAID, this returns true because null
        // differs from the sentinel.
        return (ADVERTISE_ID_IDLE != gaid)||(ADVERTISE_ID_IDLE != oaid)
    }

    /**
     * These native methods come from tap-themis-lib. They are reached only after init has loaded
     * it, since initThemis follows the load and the other two need the step past INITED.
     */
    @Keep
    private external fun getOneidData(): String?

    @Keep
    private external fun setAdid(id: String, length: Int)

    @Keep
    private external fun initThemis(host: String)

    /**
     * Null and already-registered callbacks are ignored, so each listener is called at most once
     * per notification.
     */
    fun register(callback: ((gid: String?) -> Unit)? = null) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun unregister(callback: ((gid: String?) -> Unit)? = null) {
        if (callback != null && callbacks.contains(callback)) {
            callbacks.remove(callback)
        }
    }

    /**
     * Synchronized with setOAID and setGAID, so the flag and step checks do not interleave with
     * the advertise-id callback. Before the advertise id arrives, the step is INITED and nothing
     * happens until setOAID or setGAID continues the flow.
     */
    @Synchronized
    fun fetchGIdIfNotFetched() {
        if (isFetching) return
        canFetchRemote = true
        checkWithStep()
    }

    /**
     * Null until a query succeeds with a non-empty id.
     */
    @Synchronized
    fun getGid(): String? {
        return gid
    }

    /**
     * Runs at most once per instance: hasInit is set after the try, so even a failed library load
     * or native init marks init as done. The step moves to INITED before the advertise-id query so
     * that its callback is accepted.
     */
    fun init(regionType: Int) {
        if (!hasInit.get()) {
            try {
                TapOpenlogHelper.reportTechnicalLog("init_start")
                TapLogger.logd(TAG, "init start")
                this.regionType = regionType
                System.loadLibrary("tap-themis-lib")
                initThemis(getThemisHost())
                step = ThemisStep.INITED
                startQueryAdvertiseId()
            } catch (e: Throwable) {
                TapOpenlogHelper.reportTechnicalLog("initialize_throwable", mapOf("Throwable" to "message:${e.message}"))
                TapLogger.loge(TAG, "initialize Throwable", e)
            }
            TapOpenlogHelper.reportTechnicalLog("init_end")
            TapLogger.logd(TAG, "init end")
            hasInit.set(true)
        }
    }

    @Keep
    internal enum class ThemisStep {
        IDLE,
        INITED,
        ADVERTISE_ID_FETCHED,
        THEMIS_FETCHED,
        GID_FETCHED
    }

    companion object {
        private const val TAG = "TapThemisRemote"

        /**
         * getThemisHost and getQueryHost choose between these pairs, and a regionType of 1 selects
         * the COM variants.
         */
        private const val THEMIS_HOST_CN = "gid-data.cn.example"
        private const val THEMIS_HOST_COM = "gid-data.global.example"
        private const val GID_QUERY_HOST_CN = "gid.query-cn.example"

        private const val GID_QUERY_HOST_CN_RND = "gid.query-cn-test.example"
        private const val GID_QUERY_HOST_COM = "gid.query-global.example"

        private const val GID_QUERY_HOST_COM_RND = "gid.query-global-test.example"
        private const val URL_QUERY = "device/v1/query"

        /**
         * Sentinel marking an advertise id as not yet fetched; isAdvertiseInited compares gaid and
         * oaid against it.
         */
        private var ADVERTISE_ID_IDLE = "idle"
    }
}
