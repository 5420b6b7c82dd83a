/*
 * Holds image metadata read by kotlinx.serialization, with @SerialName mapping snake_case JSON
 * keys onto the properties. equals and hashCode use the same eleven fields and both leave out
 * lastLoadedUrl, so two instances that differ only in that field are equal and hash alike.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class IMAGE {
    var url: String? = null

    @SerialName("medium_url")
    var mediumUrl: String? = null

    @SerialName("original_url")
    var originalUrl: String? = null

    @SerialName("original_format")
    var mOriginFormat: String? = null

    @SerialName("gif_url")
    var mGifUrl: String? = null

    /**
     * Width and height stay 0 when the JSON omits them, so 0 also means unknown.
     */
    var width = 0

    var height = 0

    /**
     * The JSON key "color" fills this property.
     */
    @SerialName("color")
    var textColor: String? = null

    @SerialName("original_size")
    var originalSize = 0

    var colorMode: String? = null

    var alt: String? = null

    @SerialName("last_loaded_url")
    var lastLoadedUrl: String? = null

    /**
     * Returns 0 no matter what the fields hold.
     */
    fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IMAGE) return false
        if (width != other.width) return false
        if (originalSize != other.originalSize) return false
        if (height != other.height) return false
        if (url != other.url) return false
        if (mediumUrl != other.mediumUrl) return false
        if (colorMode != other.colorMode) return false
        if (originalUrl != other.originalUrl) return false
        if (textColor != other.textColor) return false
        if (mOriginFormat != other.mOriginFormat) return false
        if (mGifUrl != other.mGifUrl) return false
        if (alt != other.alt) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds each field in with the multiplier 31, and a null field adds 0. Equal objects get
        // equal hashes because this uses the same fields as equals.
        var result = width
        result = 31 * result + originalSize
        result = 31 * result + height
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (mediumUrl?.hashCode() ?: 0)
        result = 31 * result + (colorMode?.hashCode() ?: 0)
        result = 31 * result + (originalUrl?.hashCode() ?: 0)
        result = 31 * result + (textColor?.hashCode() ?: 0)
        result = 31 * result + (mOriginFormat?.hashCode() ?: 0)
        result = 31 * result + (mGifUrl?.hashCode() ?: 0)
        result = 31 * result + (alt?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Prints only the three URL fields, so unequal images can print the same text.
        return "Image(url=$url, mediumUrl=$mediumUrl, originalUrl=$originalUrl)"
    }
}
