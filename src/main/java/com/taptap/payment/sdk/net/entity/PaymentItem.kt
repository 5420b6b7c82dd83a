package com.taptap.payment.sdk.net.entity

/** One row of the purchase page's list: product, offer, region, channel or "view all". */
abstract class PaymentItem
