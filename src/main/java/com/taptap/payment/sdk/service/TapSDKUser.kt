/*
 * Holds the login user's token and profile. kotlinx.serialization decodes it from JSON, and it is
 * Parcelable so it can cross process boundaries. SerialName maps snake_case keys to the property
 * names.
 */
package com.taptap.payment.sdk.service

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is a non-null String without a default, so JSON lacking any key fails to decode.
 */
@Serializable
@Parcelize
data class TapSDKUser(
    @SerialName("access_token")
    val accessToken: String,

    // serialized name for "key" is "mac_key"
    @SerialName("mac_key")
    val key: String,

    @SerialName("mac_algorithm")
    val algorithm: String,

    @SerialName("unionid")
    val unionId: String,

    @SerialName("email_verified")
    val emailVerified: String,

    @SerialName("openid")
    val openId: String,

    val kid: String,

    val scope: String,

    val name: String,

    val avatar: String,

    val email: String,

    @SerialName("token_type")
    val type: String,
) : Parcelable
