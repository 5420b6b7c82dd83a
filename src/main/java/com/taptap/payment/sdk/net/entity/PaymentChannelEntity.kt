package com.taptap.payment.sdk.net.entity

/**
 *
 * 支付渠道
 * @param provider 渠道供应商
 * @param method 渠道
 * @param icon 渠道图标
 * @param name 渠道名称
 * @param index 下标
 */
internal class PaymentChannelEntity(
    val provider: String,
    val method: String,
    val icon: String?,
    val name: String,
    var index: Int,
    var selected: Boolean = false,
    var isAvailable: Boolean = true,
    var canRefund: Boolean = true
) : PaymentItem()
