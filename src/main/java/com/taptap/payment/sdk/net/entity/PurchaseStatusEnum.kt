/*
 * States of a purchase: initial, processing, succeeded with its purchase record, or failed with a
 * possibly null error; both end states carry the method used.
 */
package com.taptap.payment.sdk.net.entity

import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.PURCHASE

sealed class PurchaseStatusEnum {
    object Init : PurchaseStatusEnum()

    object PurchaseProcessing : PurchaseStatusEnum()

    class PurchaseSucceed(val purchase: PURCHASE, val channel: METHOD) : PurchaseStatusEnum()

    class PurchaseError(val throwable: Throwable?, val channel: METHOD) : PurchaseStatusEnum()
}
