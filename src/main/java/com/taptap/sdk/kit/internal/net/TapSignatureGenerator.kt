/*
 * Signs a request with HmacSHA256 keyed by TapTapKit.clientToken over separate lines for the
 * method, the path with its query, the X-Tap-* headers and the body, each line ending in a
 * newline.
 */
package com.taptap.sdk.kit.internal.net

import android.util.Base64
import com.taptap.sdk.kit.internal.TapTapKit
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** X-Tap-Sign: HmacSHA256 with the client token over method, path, X-Tap-* headers and body. */
object TapSignatureGenerator {
    fun generateSHA256Signature(url: String, method: String, body: ByteArray, headers: Map<String, String>): String {
        val u = URL(url)
        val canonicalUrl = u.path + (u.query?.let { "?$it" } ?: "")
        // Keys are matched case-insensitively, sorted as given and then lowercased, giving one
        // key:value pair per line.
        val canonicalHeaders = headers.filterKeys { it.lowercase().startsWith("x-tap-") }
            .entries.sortedBy { it.key }
            .joinToString("\n") { "${it.key.lowercase()}:${it.value}" }
        // A GET request always signs an empty body.
        val requestBody = if (method == "GET") "" else String(body)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(TapTapKit.clientToken.toByteArray(), "HmacSHA256"))
        val sign = mac.doFinal("$method\n$canonicalUrl\n$canonicalHeaders\n$requestBody\n".toByteArray())
        return Base64.encodeToString(sign, Base64.NO_WRAP)
    }
}
