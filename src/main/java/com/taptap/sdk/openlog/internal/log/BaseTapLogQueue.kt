/*
 * Buffers log records in a persistent store and uploads them to the server in batches. add saves
 * each record and, once the SDK is initialized, either flushes at once when 50 records have piled
 * up or schedules one flush 15 seconds later on a single-thread scheduled executor. flushAndWait
 * takes the pending records, calls report, and then tells the store the outcome through
 * clearInFlightAndStats: false on success, true on failure. report wraps the records in a protobuf
 * log group, compresses it with LZ4, signs the headers with HMAC-SHA1 keyed by the client token,
 * and POSTs the body. The scheduledFuture field is shared by callers of add and by the executor
 * thread.
 */
package com.taptap.sdk.openlog.internal.log

import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import androidx.annotation.WorkerThread
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.store.TapDataStore
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.openlog.internal.TapOpenlogInner
import com.taptap.sdk.openlog.internal.bean.TapLogGroup
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import net.jpountz.lz4.LZ4Factory

abstract class BaseTapLogQueue {

    abstract val tag: String
    abstract val urlPath: String
    abstract val host: String

    /**
     * The store is created on first use, so TapTapKit.context must be ready by the first add or
     * flush; its file name is the tag plus "_persistedData".
     */
    private val store: TapDataStore<TapLogStoreBean> by lazy {
        TapDataStore(
            TapTapKit.context, tag + "_persistedData",
            1000, 10485760
        )
    }

    @WorkerThread
    fun add(data: TapLogStoreBean) {
        this.store.addData(data)
        // Records added before initialization stay in the store but trigger no flush, so they go
        // out with a later flush.
        if (!TapOpenlogInner.isInitialized()) return
        // At 50 or more records the flush runs synchronously on the calling thread. Otherwise one
        // delayed flush is scheduled only if none is pending, so all adds within the 15-second
        // window share one timer.
        if (this.store.getAccumulatedDataCount() >= NUM_LOG_EVENTS_TO_TRY_TO_FLUSH_AFTER) {
            this.flushAndWait()
        } else if (this.scheduledFuture == null) {
            this.scheduledFuture = singleThreadExecutor.schedule(
                flushRunnable,
                FLUSH_PERIOD_IN_SECONDS.toLong(), TimeUnit.SECONDS
            )
        }
    }

    private var scheduledFuture: ScheduledFuture<*>? = null

    /**
     * scheduledFuture is cleared before flushing so that the next add can arm a new timer.
     */
    private val flushRunnable = Runnable {
        this.scheduledFuture = null
        this.flushAndWait()
    }
    /**
     * Hands the flush to the queue's own thread and returns without waiting for the upload.
     */
    internal fun flush() {
        TapLogger.logd(tag, "flush")
        this.singleThreadExecutor.execute {
            this.flushAndWait()
        }
    }

    @WorkerThread
    fun flushAndWait() {
        // Each obtainData call is matched by exactly one clearInFlightAndStats call below: false
        // on success, and true on a failed response or an exception.
        val data: List<TapLogStoreBean> = this.store.obtainData()
        if (data.isEmpty()) return
        try {
            if (report(data = data)) {
                this.store.clearInFlightAndStats(false)
                val newEventCount = this.store.getAccumulatedDataCount()
                // If 50 or more records arrived while the upload ran, an immediate follow-up flush
                // is queued instead of waiting for a timer.
                if (newEventCount >= NUM_LOG_EVENTS_TO_TRY_TO_FLUSH_AFTER && this.scheduledFuture == null) {
                    this.scheduledFuture = singleThreadExecutor.schedule(
                        this.flushRunnable,
                        0,
                        TimeUnit.SECONDS
                    )
                }
            } else {
                TapLogger.logd(tag, "report failure\n$data")
                this.store.clearInFlightAndStats(true)
            }
        } catch (e: Exception) {
            TapLogger.logd(tag, "report failure", e)
            this.store.clearInFlightAndStats(true)
        }
    }

    /**
     * With a single thread, timed and explicit flushes run one after another. Threads are named
     * from the tag and a counter that starts at 1, for example "LogTask #1" for tag "Log".
     */
    internal val singleThreadExecutor = Executors.newSingleThreadScheduledExecutor(
        object : ThreadFactory {
            private val count = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                return Thread(r, "$tag" + "Task #" + count.getAndIncrement())
            }
        }
    )

    @WorkerThread
    fun report(data: List<TapLogStoreBean>): Boolean {
        TapLogger.logd(tag, "report start ${data.size} logs")
        val logUrl: String =
            Uri.Builder().scheme(TapTapKit.scheme()).encodedAuthority(TapTapKit.authority(this@BaseTapLogQueue.host))
                .path(this@BaseTapLogQueue.urlPath)
                .appendQueryParameter("client_id", TapOpenlogInner.getClientId())
                .toString()
        val logGroup = TapLogGroup().also { group ->
            group.logs.addAll(data.map { it.log })
        }
        // x-log-bodyrawsize reports the size of this uncompressed protobuf, while the request body
        // is the LZ4 output.
        val byteArray = ProtoBuf.encodeToByteArray(logGroup)
        val compressLog = try {
            LZ4Factory.fastestJavaInstance().fastCompressor().compress(byteArray)
        } catch (e: Exception) {
            e.printStackTrace()
            // A compression failure counts as a failed report, so flushAndWait marks the records
            // as failed.
            return false
        }
        val url = URL(logUrl)
        val httpURLConnection = url.openConnection() as HttpURLConnection
        httpURLConnection.apply {
            this.doOutput = true
            requestMethod = "POST"
            connectTimeout = 10 * 1000
            readTimeout = 10 * 1000
            useCaches = false
        }

        val mapHeader = mutableMapOf<String, String>().apply {
            put("User-Agent",PlatformXUA.getTrackUA())
            put("Accept", "*/*")
            put("Content-Type", "application/x-protobuf")
            put("x-log-apiversion", "0.6.0")
            put("x-log-compresstype", "lz4")
            put("x-log-signaturemethod", "hmac-sha1")
            put("x-log-timestamp", "${System.currentTimeMillis()}")
            val md5Bytes = MessageDigest.getInstance("MD5").digest(compressLog)
            // Uppercase hex with two characters per byte, so byte 0x0a becomes "0A".
            val md5Str = md5Bytes.joinToString(separator = "") { "%02X".format(it) }
            put("Content-MD5", md5Str)
            put("x-log-bodyrawsize", "${byteArray.size}")
        }

        // String to sign: method, body MD5, content type, sorted x-log headers and request path
        val headSignInfo = StringBuilder("POST").apply {
            append("\n")
            val md5Str = mapHeader["Content-MD5"]
            append(md5Str)
            append("\n")
            append("application/x-protobuf")
            append("\n")

            // Only headers starting with x-log are signed, sorted by name and written as
            // "name:value" lines. Sorting keeps the signature independent of map insertion order.
            mapHeader.keys.filter { it.startsWith("x-log") }
                .sortedBy { it }
                .joinToString(separator = "\n") { sortKey ->
                    "$sortKey:${mapHeader[sortKey]}"
                }.apply {
                    append(this)
                }
            append("\n")
            val path = httpURLConnection.url.path
            append(path)
        }

        val mac = Mac.getInstance("HmacSHA1")
        val secretKey = TapOpenlogInner.getClientToken()
        if (!TextUtils.isEmpty(secretKey)) {
            mac.init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA1"))
        }
        // The signature is Base64 without line breaks and is sent as "LOG clientId:signature".
        val bytes = mac.doFinal(headSignInfo.toString().toByteArray())
        val sign = Base64.encodeToString(bytes, Base64.NO_WRAP)
        mapHeader["Authorization"] = ("LOG " + TapOpenlogInner.getClientId() + ":" + sign)

        // Authorization is added after signing, so it is sent but is not part of the signed
        // string.
        mapHeader.keys.forEach { key ->
            httpURLConnection.addRequestProperty(key, mapHeader[key])
        }
        try {
            val outputStream: OutputStream = httpURLConnection.getOutputStream()
            outputStream.write(compressLog)
            outputStream.flush()
            val responseCode = httpURLConnection.responseCode
            // Any status from 200 to 299 counts as success. Other statuses return false, while I/O
            // errors propagate to the catch in flushAndWait.
            return responseCode in 200..299
        } finally {
            // The connection is released whether the write succeeds or throws.
            httpURLConnection.disconnect()
        }
    }

    companion object {
        /**
         * Delay for the timer that add schedules.
         */
        private const val FLUSH_PERIOD_IN_SECONDS = 15

        /**
         * The number of events we accumulate until we want to try to flush.
         * We will try to flush if we have this many events saved since the last flush attempt.
         * If this many events are queued prior to FLUSH_PERIOD_IN_SECONDS,
         * we will try to flush then as well.
         */
        private const val NUM_LOG_EVENTS_TO_TRY_TO_FLUSH_AFTER = 50
    }
}
