/*
 * Contract for a payment provider, generic over the content type its created orders carry. A
 * provider registers with a fragment, may take parameters and prepare, creates an order, and
 * processes the payment. By default, confirmation goes to the server's order endpoint.
 */
package com.taptap.payment.sdk.payments

import androidx.fragment.app.Fragment
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PROVIDER_PARAMS
import com.taptap.payment.sdk.net.bean.PURCHASE

interface IPayment<CONTENT> {
    val provider: String
    /**
     * The default does nothing, so providers that need no parameters can leave it out.
     */
    fun setParams(params: PROVIDER_PARAMS.PARAMS) {}
    /**
     * content is untyped here, unlike the CONTENT type returned by createPurchase.
     */
    suspend fun processPayment(purchase: PURCHASE, content: Any?, method: METHOD)
    fun register(fragment: Fragment)

    /**
     * 准备支付
     */
    fun preparePayment() {}

    /**
     * 创建订单
     */
    suspend fun createPurchase(productId:String,method: METHOD,price: PRICE,extra:String? = null): ORDERS.RESPONSE<CONTENT>?

    /**
     * 支付成功后，网络查询支付结果
     */
    suspend fun confirmPaid(orderId:String): PURCHASE {
        //服务器确认订单请求
        return PaymentNet.ordersV2.confirmPaid(orderId)
    }
}
