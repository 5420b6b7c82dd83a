/*
 * Builds the ordered payment item list from a checkout response: the product comes first, then an
 * optional discount and editable region, then the channels. The first three methods become channel
 * items, and any others are grouped into one view-all item. The first available top-level channel
 * is then marked selected.
 */
package com.taptap.payment.sdk.net.entity

import com.taptap.payment.sdk.net.bean.CHECKOUTV2
import com.taptap.payment.sdk.net.bean.METHOD

internal object PaymentCheckOutResponseConvert {

    private val supportProviders = listOf(
        "generic",
        "alipay_plus",
        "stripe",
        "braintree"
    )

    private fun toEntity(
        method: METHOD,
        index: Int,
        selected: Boolean = false
    ): PaymentChannelEntity {
        return PaymentChannelEntity(
            provider = method.provider,
            method = method.method,
            icon = method.icon,
            name = method.text,
            index = index,
            selected = selected,
            isAvailable = method.activated,
            canRefund = true,
        )
    }

    fun convert(response: CHECKOUTV2.RESPONSE): List<PaymentItem> {
        val productEntity = ProductEntity(
            name = response.name,
            appIcon = response.app.icon.mediumUrl,
            appName = response.app.title,
            formatPrice = response.price.formatPrice,
            originPrice = response.price.originalPrice.ifEmpty { null }
        )

        val list = mutableListOf<PaymentItem>()
        list.add(productEntity)

        // Only a rate strictly between 0 and 100 yields an offer item: 20 gives offer "20", while
        // 0 or 100 gives none.
        if (response.price.discountRate in 1..99) {
            val offerEntity = OfferEntity(offer = response.price.discountRate.toString())
            list.add(offerEntity)
        }

        if (response.region.regionEditable) {
            list.add(RegionEntity(response.region, enableRegionEditor = true))
        }

        // lastUsedMethod 不为 null，则插入到开头
        response.lastUsedMethod?.let {
            // This changes the response's own list, so converting the same response twice inserts
            // the method twice.
            response.methods.add(0, it)
        }

        val methods = response.methods
        methods.take(3).forEachIndexed { index, method ->
            list.add(toEntity(method, index))
        }
        if (methods.size > 3) {
            val entities = mutableListOf<PaymentChannelEntity>()
            // Hidden channels keep their position in the full list as their index, so five methods
            // give hidden indexes 3 and 4.
            methods.forEachIndexed { index, method ->
                if (index > 2) {
                    entities.add(toEntity(method, index))
                }
            }
            val viewAllChannelEntity = PaymentViewAllChannelEntity("", entities)
            list.add(viewAllChannelEntity)
        }

        // Only top-level channels are checked, so if none of the first three is available, no
        // channel is selected.
        list.firstOrNull { it is PaymentChannelEntity && it.isAvailable }?.also {
            (it as PaymentChannelEntity).selected = true
        }
        return list
    }

    // 是否支持该渠道
    val METHOD.support get() = supportProviders.contains(provider) || isGeneric
}
