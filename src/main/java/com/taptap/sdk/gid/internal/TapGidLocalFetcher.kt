/*
 * Looks up a gid already stored on the device, in priority order: the app's own SharedPreferences,
 * then the external storage file, then the gid service inside the client packages listed in
 * TapPackage for the chosen region. fetchGidInLocalStorage stores the region in a field that
 * getPkgNameWithRegionType reads, so that call must set the region before any package lookup.
 * Remote lookups fan out to every candidate package through explicit service intents carrying a
 * ResultReceiver. tapPackageGidFetch merges the replies into a single callback, and each step logs
 * and reports what it found.
 */
package com.taptap.sdk.gid.internal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.ResultReceiver
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import com.taptap.sdk.gid.internal.util.TapOpenlogHelper
import com.taptap.sdk.kit.internal.TapLogger

class TapGidLocalFetcher {

    enum class TapPackage(val packageName: String) {
        TAP_CN("com.taptap"),
        TAP_IO("com.taptap.global"),
        TAP_IO_LITE("com.taptap.global.lite")
    }

    /**
     * Region code from the last fetch: 0 selects the CN package, 1 selects the two global
     * packages, and anything else selects none.
     */
    private var regionType = 0

    fun fetchGidInLocalStorage(context: Context, regionType: Int, callback: ((String?) -> Unit)? = null) {
        this.regionType = regionType
        val spGid = GidStorage.getSpGid(context)
        TapOpenlogHelper.reportTechnicalLog("fetched_sp_gid", mapOf<String, String?>("tapGid" to spGid))
        TapLogger.logd(TAG, "Fetched sp gid, tapGid = $spGid")
        if (spGid.isNullOrEmpty()) {
            val sdcardId = GidStorage.getSDCardGid(context)
            TapOpenlogHelper.reportTechnicalLog("fetched_sdcard_gid", mapOf<String, String?>("tapGid" to sdcardId))
            TapLogger.logd(TAG, "Fetched sdcard gid, tapGid = $sdcardId")
            if (sdcardId.isNullOrEmpty()) {
                val pkgNames = getPkgNameWithRegionType()
                // When this app is itself one of the candidate packages, no service is queried and
                // the callback gets the empty sdcard value.
                if (pkgNames == null || !pkgNames.contains(context.packageName)) {
                    TapOpenlogHelper.reportTechnicalLog(
                        "fetch_tap_remote_service_gid_start",
                        mapOf<String, String>("packageName" to context.packageName)
                    )
                    TapLogger.logd(TAG, "Fetch tap remote service gid start")
                    // A null package list reaches startTapPackageGidFetch and yields a null
                    // callback.
                    startTapPackageGidFetch(context, getPkgNameWithRegionType()) {
                        TapOpenlogHelper.reportTechnicalLog("fetched_remote_gid", mapOf<String, String?>("tapGid" to it))
                        TapLogger.logd(TAG, "Fetched remote gid, tapGid = $it")
                        callback?.invoke(it)
                    }
                } else {
                    callback?.invoke(sdcardId)
                }
            } else {
                callback?.invoke(sdcardId)
            }
        } else {
            callback?.invoke(spGid)
        }
    }

    private fun startTapPackageGidFetch(
        context: Context?,
        packageNames: List<String?>?,
        callback: ((String?) -> Unit?)? = null
    ) {
        if (packageNames == null || packageNames.isEmpty()) {
            callback?.invoke(null)
            return
        }
        tapPackageGidFetch(context, packageNames, callback)
    }

    private fun tapPackageGidFetch(
        context: Context?,
        packageNames: List<String?>?,
        callback: ((String?) -> Unit?)? = null
    ) {
        if (packageNames != null && packageNames.isNotEmpty()) {
            // remaining counts the replies still expected, and delivered lets the callback fire
            // only once. For example, with the two global packages, an empty first reply drops
            // remaining from 2 to 1 and nothing is sent. A second reply of "abc" then wins the
            // flag and is delivered. If both replies were empty, remaining reaches 0 and null is
            // sent.
            val remaining = AtomicInteger(packageNames.size)
            val delivered = AtomicBoolean(false)
            for (pkg in packageNames) {
                fetchTapService(context, pkg) {
                    if (!it.isNullOrEmpty()) {
                        // A non-empty reply that arrives after a null or an earlier gid has been
                        // delivered is dropped.
                        if (delivered.compareAndSet(false, true)) {
                            callback?.invoke(it)
                        }
                    } else if (remaining.decrementAndGet() == 0 && delivered.compareAndSet(false, true)) {
                        callback?.invoke(null)
                    }
                }
            }
        } else {
            callback?.invoke(null)
        }
    }

    private fun getPkgNameWithRegionType(): List<String?>? {
        return when (regionType) {
            0 -> listOf(TapPackage.TAP_CN.packageName)
            1 -> listOf(TapPackage.TAP_IO.packageName, TapPackage.TAP_IO_LITE.packageName)
            else -> null
        }
    }

    /**
     * Asks one package's TapGidIntentService for its gid and reports null when the request cannot
     * be sent.
     */
    private fun fetchTapService(context: Context?, pkg: String?, callback: ((String?) -> Unit)) {
        if (context == null) {
            callback.invoke(null)
            return;
        }
        TapOpenlogHelper.reportTechnicalLog("fetch_tap_remote_service", mapOf<String, String?>("pkg" to pkg))
        TapLogger.logd(TAG, "Fetch tap remote service, pkg = $pkg")
        val result = kotlin.runCatching {
            val intent = Intent()
            val handler = Handler(Looper.getMainLooper())
            // Runs on the main thread. The gid is read from the "unified_gid_result_param" entry,
            // and a reply without that entry counts as a miss.
            val receiver: ResultReceiver = object : ResultReceiver(handler) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                    super.onReceiveResult(resultCode, resultData)
                    try {
                        if (resultData.containsKey("unified_gid_result_param")) {
                            val uuid = resultData.getString("unified_gid_result_param")
                            TapOpenlogHelper.reportTechnicalLog("get_gid_success", mapOf<String, String?>("gid" to uuid))
                            TapLogger.logd(TAG, "get gid success: $uuid")
                            callback.invoke(uuid)
                        } else {
                            TapOpenlogHelper.reportTechnicalLog(
                                "on_receive_result",
                                mapOf<String, String>("msg" to "didn't contain unified_id_result_param")
                            )
                            TapLogger.logd(TAG, "onReceiveResult: didn't contain unified_id_result_param")
                            callback.invoke(null)
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
            intent.putExtra("receiver", receiverForSending(receiver))
            val bundle = Bundle()
            bundle.putString("cmd", "getUnifiedGid")
            intent.putExtras(bundle)
            // The component is explicit, so only that package's service is started. A null pkg
            // throws here and is turned into a null result below.
            intent.component = ComponentName(pkg!!, "com.taptap.sdk.gid.service.TapGidIntentService")
            // On Android O and later the service is started as a foreground service, which
            // background callers need under that version's background-service limits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        // startService returns null when the target service is not found, so a missing client
        // package counts as a miss, as does any thrown error.
        if (result.exceptionOrNull() != null || result.getOrNull() == null) {
            callback.invoke(null)
        }
    }

    companion object {
        const val TAG = "TapGidServiceFetcher"

        /**
         * Uses the same parcel round-trip as GidStorage, so the target app receives a base
         * ResultReceiver it can unparcel.
         */
        private fun receiverForSending(actualReceiver: ResultReceiver): ResultReceiver {
            val parcel = Parcel.obtain()
            actualReceiver.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val receiver = ResultReceiver.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            return receiver
        }
    }
}
