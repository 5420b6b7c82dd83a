/*
 * Adds signing headers to GET and POST requests and then passes them on down the OkHttp chain.
 * intercept first fills a map with a timestamp in seconds, a random nonce, a user agent and a
 * content type. It then reads the body and HMAC-SHA256-signs a canonical string built from the
 * method, the path and query, the x-tap- headers and the body, keyed with
 * TapTapNetOkhttp.clientToken. The Base64 result goes into X-Tap-Sign, every map entry is written
 * onto the request, and a technical log event is reported before proceeding.
 */
package com.taptap.sdk.net.okhttp.internal.interceptor

import com.taptap.sdk.kit.internal.net.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.net.okhttp.internal.TapTapNetOkhttp
import com.taptap.sdk.net.okhttp.internal.uitl.TapOpenlogHelper

import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.random.Random

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer

class TapApiHeaderInterceptor : Interceptor {
    private fun generateSHA256Signature(
        url: String,
        method: String,
        body: ByteArray,
        headers: Map<String, String>,
    ): String {
        val url1 = URL(url)
        val canonicalUrl = url1.path + ((url1.query?.let { "?" + url1.query } ?: ""))
        // Only keys starting with x-tap- in any case are signed, so User-Agent and Content-Type
        // are not. Keys are sorted by their original spelling, so X-Tap-Nonce comes before
        // X-Tap-Ts, and then lowercased.
        val canonicalHeaders = headers.filterKeys { k -> k.lowercase().startsWith("x-tap-") }
            .entries.sortedBy { it.key }
            .joinToString("\n") { "${it.key.lowercase()}:${it.value}" }
        // A GET body is left out of the signed string even when one is present.
        val requestBody = if (method == "GET") "" else String(body)
        val stringToSign = "$method\n$canonicalUrl\n$canonicalHeaders\n$requestBody\n"
        val mac4hs512 = Mac.getInstance("HmacSHA256")
        mac4hs512.init(
            SecretKeySpec(
                TapTapNetOkhttp.clientToken.toByteArray(StandardCharsets.UTF_8),
                "HmacSHA256"
            )
        )
        val signByteArray =
            mac4hs512.doFinal(stringToSign.toByteArray(StandardCharsets.UTF_8))
        // java.util.Base64 exists only from API 26, and the Android encoder with NO_WRAP gives the
        // same single-line output on older devices.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Base64.getEncoder().encodeToString(signByteArray)
        } else {
            android.util.Base64.encodeToString(signByteArray, android.util.Base64.NO_WRAP)
        }
    }

    /**
     * 获取指定长度的随机字符串
     */
    private fun getRandomString(length: Int): String {
        val possibleWord: String = "abcdefghijklmnopqrstuvwxyz0123456789"
        val sb = StringBuffer()
        for (i in 0 until length) {
            // nextInt(36) returns 0..35, one index for each of the 36 characters in possibleWord.
            val number = Random.nextInt(36)
            sb.append(possibleWord[number])
        }
        return sb.toString()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var jsonParam = ""
        val builder = request.newBuilder()
        val headers = mutableMapOf<String, String>()
        // Methods other than GET and POST get no added headers, so their signature covers an empty
        // header block.
        if (request.method == "GET") {
            headers["X-Tap-Ts"] = (TapTime.getCurrentTimeInMillis() / 1000).toString()
            headers["X-Tap-Nonce"] = getRandomString(RANDOM_NONCE_LENGTH)
            headers["User-Agent"] = PlatformXUA.getTrackUA()
            headers["Content-Type"] = "text/plain; charset=utf-8"
        } else if (request.method == "POST") {
            headers["X-Tap-Ts"] = (TapTime.getCurrentTimeInMillis() / 1000).toString()
            headers["X-Tap-Nonce"] = getRandomString(RANDOM_NONCE_LENGTH)
            headers["User-Agent"] = PlatformXUA.getTrackUA()
            headers["Content-Type"] = "application/json; charset=utf-8"
        }
        var requestBuffer = Buffer()
        // With a null body the buffer stays empty and jsonParam is "".
        request.body?.writeTo(requestBuffer)
        jsonParam = requestBuffer.readString(Charset.forName("UTF-8"))

        // Signed only after the timestamp and nonce are in the map, so both are covered;
        // X-Tap-Sign is added afterwards and is not part of its own input.
        headers["X-Tap-Sign"] = generateSHA256Signature(
            url = request.url.toString(),
            method = request.method,
            body = jsonParam.toByteArray(),
            headers = headers
        )

        // header() replaces any existing value of the same name instead of adding a second one.
        headers.keys.forEach { key ->
            builder.header(key, headers[key] ?: "")
        }

        val newRequest = builder.build()

        TapOpenlogHelper.reportTechnicalLog("http_execute") {
            mapOf(
                "url" to newRequest.url.toString(),
                "method" to newRequest.method,
                "params" to jsonParam,
                "headers" to "${newRequest.headers}"
            )
        }
        return chain.proceed(newRequest)
    }

    companion object {
        private const val TAG = "TapHttpHeaderInterceptor"
        private const val RANDOM_NONCE_LENGTH = 10
    }
}
