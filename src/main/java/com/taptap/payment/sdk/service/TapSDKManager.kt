/*
 * Holds process-wide payment SDK state: a weak reference to a context and the client id, both set
 * by init, plus a cached login user rebuilt from the login helper's current token and profile.
 * getAuthorization uses that user's mac key to sign a request and returns a MAC Authorization
 * header. Locale resolution tries a temporary override first, then a language string read from a
 * content provider, then the context's configuration, and finally the system default.
 * wrapperContext applies that result to a context. The provider URIs and the api value are lazy
 * and computed once from the context held at first access, so init has to run before either is
 * read.
 */
package com.taptap.payment.sdk.service

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.os.Process
import android.util.Base64
import android.util.Log
import androidx.core.os.LocaleListCompat
import com.taptap.payment.sdk.utils.report
import com.taptap.sdk.TapLoginHelper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import java.lang.ref.WeakReference
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TapSDK manager
 */
object TapSDKManager {

    /**
     * Client ID
     */
    var clientId: String? = ""
        /**
         * The setter is private, so only init can change the client id.
         */
        private set

    /**
     * A weak reference does not keep the context alive. Once the context is collected, readers get
     * null and fall back to defaults, such as "unknown" for deviceID or the default locale list.
     */
    internal var contextRef = WeakReference<Context?>(null)

    /**
     * Backing cache for loginUser. It is compared against the current token on every read.
     */
    private var tapSDKUser: TapSDKUser? = null

    /**
     * The override stored by setTempLocale. When it is non-null and non-empty, localeList returns
     * it before checking any other source.
     */
    private var tempLocale: LocaleListCompat? = null

    /**
     * The context is stored exactly as passed, and every later locale, device id and provider
     * lookup reads through it.
     */
    fun init(context: Context, clientId: String) {
        Log.d(TAG, "init, context: $context, applicationContext: $context,resources: ${context.resources} configuration: ${context.resources?.configuration}")
        contextRef = WeakReference(context)
        this.clientId = clientId
    }

    val context: Context?
        get() = contextRef.get()

    /**
     * Returns null when there is no login user. Otherwise it signs seven newline-terminated
     * fields: timestamp, nonce, method, path plus query, host, port, and a final empty field. The
     * header carries the access token, timestamp, nonce and signature.
     */
    fun getAuthorization(method: String, url: URL): String? {
        val tapSDKUser = this.loginUser ?: return null
        // The time is in whole seconds, zero-padded to ten digits. For example, 42 seconds gives
        // "0000000042".
        val timestamp = String.format(Locale.US, "%010d", System.currentTimeMillis() / 1000)
        // The nonce is the first five characters of a random UUID, which are hex digits.
        val nonce = UUID.randomUUID().toString().substring(0, 5)
        // URL.query excludes the "?", so it is added back here. A URL with no query contributes
        // nothing.
        val query = if (url.query == null) "" else "?" + url.query
        val port = if (url.port == -1) url.defaultPort else url.port
        val normalizedString = timestamp
                .plus("\n").plus(nonce)
                .plus("\n").plus(method)
                .plus("\n").plus(url.path).plus(query)
                .plus("\n").plus(url.host)
                .plus("\n").plus(port.toString())
                .plus("\n").plus("")
                .plus("\n")

        // Any algorithm string other than the two recognised names, including null, falls back to
        // HmacSHA1.
        val macAlgorithm =
                if ("hmac-sha-1" == tapSDKUser.algorithm) "HmacSHA1"
                else if ("hmac-sha-256" == tapSDKUser.algorithm) "HmacSHA256"
                else "HmacSHA1"

        // The key is the UTF-8 bytes of the user's mac key string.
        val secretKeySpec = SecretKeySpec(tapSDKUser!!.key.toByteArray(), macAlgorithm)
        val mac = Mac.getInstance(macAlgorithm)
        mac.init(secretKeySpec)
        val normalizedStringBytes = normalizedString.toByteArray(Charset.forName("UTF-8"))
        // NO_WRAP keeps the Base64 signature on one line so it fits in a single header value.
        val signature = String(Base64.encode(mac.doFinal(normalizedStringBytes), Base64.NO_WRAP), Charset.forName("UTF-8"))
        return "MAC id=\"" + tapSDKUser!!.accessToken + "\"" + ",ts=\"" + timestamp + "\"" +
                ",nonce=\"" + nonce + "\"" +
                ",mac=\"" + signature + "\""
    }

    /**
     * The current user's access token, or null when loginUser is null.
     */
    val clientToken: String?
        get() = loginUser?.accessToken

    val loginUser: TapSDKUser?
        get() {
            // Once built, the user is cached and reused while the current access token and mac key
            // stay the same. A missing token or profile is not cached, so each call retries until
            // both exist.
            val token = TapLoginHelper.getCurrentAccessToken()
            val profile = TapLoginHelper.getCurrentProfile()
            // The user is rebuilt when nothing is cached, when there is no token, or when the
            // token or mac key has changed.
            if (this.tapSDKUser == null || token == null ||
                    this.tapSDKUser?.accessToken != token.access_token ||
                    this.tapSDKUser?.key != token.mac_key) {
                // A profile is only required when rebuilding. If the token is unchanged, the
                // cached user is returned even while the profile is null.
                if (token != null && profile != null) {
                    this.tapSDKUser = TapSDKUser(
                            token.access_token,
                            token.mac_key,
                            token.mac_algorithm,
                            profile.unionid,
                            profile.email,
                            profile.openid,
                            token.kid,
                            token.scopeSet.toString(),
                            profile.name,
                            profile.avatar,
                            profile.email,
                            token.token_type
                    )
                } else {
                    // The stale cached user is left in the field but is not returned while the
                    // token is missing.
                    return null
                }
            }
            return this.tapSDKUser
        }

    /**
     * The comma-separated BCP 47 tags of localeList.
     */
    val languageTags: String
        get() = localeList.toLanguageTags()

    /**
     * Builds language plus "_country" from the first locale. For example, zh with CN gives
     * "zh_CN", and zh with no country gives "zh". It returns "en" for an empty list, and also for
     * any exception, which is reported as well.
     */
    val languageTagForTapTap: String
        get() {
            try {
                Log.d(TAG, "getLanguageTagForTapTap: getLocaleList: $localeList")
                if (localeList.isEmpty) {
                    return "en"
                }
                val locale = localeList.get(0) ?: return "en"
                val country = if (locale.country.isNullOrEmpty()) {
                    ""
                } else {
                    "_" + locale.country
                }
                return locale.language + country
            } catch (e: Exception) {
                e.report()
                Log.e(TAG, "getLanguageTagForTapTap: $e")
                return "en"
            }
        }

    /**
     * Resolution order: a non-empty temporary override, then the provider language string, then
     * the context configuration, then LocaleListCompat.getDefault().
     */
    val localeList: LocaleListCompat
        get() {
            Log.d(TAG, "getLocaleList: context: ${TapSDKManager.contextRef}, resources: ${contextRef.get()?.resources},configuration: ${contextRef.get()?.resources?.configuration}")

            val temp = tempLocale

            if (null != temp && temp.size() > 0) {
                Log.d(TAG, "getLocaleList: return tempLocale: ${temp}")
                return temp
            }

            val language = getLanguageFromSDK()
            if (language != null && language.isNotEmpty()) {
                // Splits on "_". "zh_TW" becomes Locale("zh","TW"), while four or more parts give
                // null and resolution falls through to the configuration.
                val args = language.split("_")

                val locale = when (args.size) {
                    1 -> Locale(args[0])
                    2 -> Locale(args[0], args[1])
                    3 -> Locale(args[0], args[1], args[2])
                    else -> null
                }
                if (locale != null) {
                    Log.d(TAG, "getLocaleList: return getLanguageFromSDK: $locale")
                    return LocaleListCompat.create(locale)
                }
            }

            val result: LocaleListCompat
            // From API N the configuration holds a whole locale list; earlier versions hold a
            // single locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d(TAG, "getLocaleList1: return configuration locales: ${contextRef.get()?.resources?.configuration?.locales}")
                result = contextRef.get()?.resources?.configuration?.locales
                        ?.let { LocaleListCompat.wrap(it) } ?: LocaleListCompat.getDefault()
            } else {
                Log.d(TAG, "getLocaleList2: return configuration locales: ${contextRef.get()?.resources?.configuration?.locale}")
                result = contextRef.get()?.resources?.configuration?.locale
                        ?.let { LocaleListCompat.create(it) } ?: LocaleListCompat.getDefault()
            }
            return result
        }

    /**
     * The device id for the held context, or "unknown" when the context is gone.
     */
    val deviceID: String
        get() = contextRef.get()?.let { TapIdentifierUtil.getDeviceId(it) } ?: "unknown"

    /**
     * A null or empty string clears the override. One to three "_" parts set it, and four or more
     * parts return early, leaving the previous override unchanged.
     */
    fun setTempLocale(language: String?) {
        this.tempLocale = if (language == null || language.isEmpty()) {
            null
        } else {
            val args = language.split("_")
            val locale = when (args.size) {
                1 -> Locale(args[0])
                2 -> Locale(args[0], args[1])
                3 -> Locale(args[0], args[1], args[2])
                else -> return
            }
            LocaleListCompat.create(locale)
        }
    }

    /**
     * Writes the resolved locales into the given context's own Resources configuration, then
     * returns a new context created from that configuration. A null input gives null.
     */
    fun wrapperContext(context: Context?): Context? {
        if (context == null) {
            return null
        }
        val resources = context.resources
        val configuration = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API N and later, the compat list is unwrapped to the platform LocaleList.
            configuration.setLocales(
                    TapSDKManager.localeList.unwrap() as LocaleList)
        } else {
            configuration.setLocale(TapSDKManager.localeList.get(0))
        }
        context.resources.updateConfiguration(configuration, resources.displayMetrics)
        return context.createConfigurationContext(context.resources.configuration)
    }

    /**
     * Reads the "data" column of the first row at the config provider's "lang" path. It returns
     * null when there is no context, no cursor, no rows or no such column.
     */
    private fun getLanguageFromSDK(): String? {
        val cursor = this.contextRef.get()?.getContentResolver()?.query(
                TAP_SDK_CONFIG_PROVIDER_URI.buildUpon().appendPath("lang").build(),
                null,
                null,
                null,
                null)
        if (cursor == null) {
            TapLogger.loge(TAG, "getLanguageFromSDK cursor is null")
        } else {
            // use closes the cursor on every path, including the early returns inside it.
            cursor.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndex("data")
                    if (columnIndex < 0) {
                        return null
                    } else {
                        val langStr = it.getString(columnIndex)
                        return langStr
                    }
                } else {
                    TapLogger.logd(TAG, "pid:" + Process.myPid() + ":getLanguageFromSDK No Records Found")
                }
            }
        }
        return null
    }

    /**
     * NONE mode skips synchronisation, and the package name is captured at first access and never
     * re-read.
     */
    private val TAP_SDK_USER_PROVIDER_URI by lazy(mode = LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${contextRef.get()?.packageName}.tap_user.provider/current_user")
    }

    private val TAP_SDK_CONFIG_PROVIDER_URI by lazy(mode = LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${contextRef.get()?.packageName}.tap_config.provider")
    }

    internal val PAYMENT_PROVIDER_URI by lazy(mode = LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${contextRef.get()?.packageName}.tap_payment.provider")
    }

    /**
     * Read once through the default synchronized lazy and then kept for the process. It is 0 when
     * there is no cursor, no row or no "data" column, and a 0 is cached like any other value.
     */
    val api by lazy {

        val cursor = this.contextRef.get()?.getContentResolver()?.query(
                PAYMENT_PROVIDER_URI.buildUpon().appendPath("api").build(),
                null,
                null,
                null,
                null)

        cursor.use {
            when {
                cursor == null -> {
                    TapLogger.loge(TAG, "api cursor is null")
                    0
                }
                cursor.moveToFirst() -> {
                    val columnIndex = cursor.getColumnIndex("data")
                    when {
                        columnIndex < 0 -> 0
                        else -> {
                            cursor.getInt(columnIndex)
                        }
                    }
                }
                else -> {
                    TapLogger.logd(TAG, "pid:" + Process.myPid() + ":Get api No Records Found")
                    0
                }
            }
        }
    }


    const val TAG = "TapSDKManager"
}
