package com.taptap.payment.sdk.net.entity

/**
 * 更多支付渠道
 */
internal class PaymentViewAllChannelEntity(
    val string: String,
    val hideChannels: List<PaymentChannelEntity> = listOf(),
) : PaymentItem()
