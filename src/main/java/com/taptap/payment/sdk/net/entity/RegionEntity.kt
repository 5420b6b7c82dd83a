package com.taptap.payment.sdk.net.entity

import com.taptap.payment.sdk.net.bean.REGION

/**
 * 地区
 */
internal class RegionEntity(
    var region: REGION? = null,
    val enableRegionEditor: Boolean = false
) : PaymentItem()
