/*
 * Converts product-detail JSON into the public ProductDetails type and defines the request and
 * response bodies for a product query. The request's id list is sent as one comma-joined string,
 * and each PRODUCT_DETAIL in the response is converted by to(). The lateinit fields must be
 * assigned or decoded before they are read.
 */
package com.taptap.payment.sdk.net.bean

import com.taptap.payment.api.bean.ProductDetails
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class PRODUCT_DETAIL {
    lateinit var type: String
    var id: String? = null
    var name: String? = null
    var description: String? = null
    /**
     * Defaults to an empty PRICE when the JSON has no price, so to() always has a price to read.
     */
    var price: PRICE = PRICE()
    @SerialName("region_id")
    var regionId: String? = null

    /**
     * Reading an unset type throws here; the price's three fields make up the one-time offer.
     */
    fun to(): ProductDetails {
        return ProductDetails(
            type,
            id,
            name,
            ProductDetails.OneTimePurchaseOfferDetails(
                price.formatPrice,
                price.amount,
                price.currency,
            ),
            description,
            regionId
        )
    }

    class QUERY {
        @Serializable
        class REQUEST {
            @Serializable(with = Serializer::class)
            @SerialName("product_ids")
            lateinit var ids: List<String>

            @SerialName("client_id")
            lateinit var clientId: String

            @SerialName("open_id")
            var openUserId: String? = null

            // Sends the id list as a single comma-separated string.
            class Serializer : KSerializer<List<String>> {
                override val descriptor = PrimitiveSerialDescriptor(
                    REQUEST::class.qualifiedName ?: "", PrimitiveKind.STRING
                )

                override fun serialize(encoder: Encoder, values: List<String>) {
                    // For example, ["a","b"] is encoded as "a,b".
                    encoder.encodeString(values.joinToString(","))
                }

                /**
                 * Splitting "" gives [""], not an empty list.
                 */
                override fun deserialize(decoder: Decoder): List<String> =
                    decoder.decodeString().split(",")
            }
        }

        @Serializable
        class RESPONSE {
            lateinit var list: List<PRODUCT_DETAIL>

            @SerialName("unavailable_product_ids")
            var unavailableProductIds: List<String>? = null
        }
    }
}
