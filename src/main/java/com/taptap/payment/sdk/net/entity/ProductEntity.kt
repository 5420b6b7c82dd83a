package com.taptap.payment.sdk.net.entity

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 *
 * 商品
 * @param appName 游戏名
 * @param appIcon 游戏头像
 * @param formatPrice 格式化价格
 * @param originPrice 优惠前价格，无则为 null
 */
@Parcelize
internal class ProductEntity(
    val name: String?,
    var appName: String?,
    val appIcon: String?,
    var formatPrice: String?,
    var originPrice: String?,
    var quantity: Int = 1
) : PaymentItem(), Parcelable
