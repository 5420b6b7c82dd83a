/*
 * Lists the payment error codes: small numbers for errors raised on the client, 1000xx values for
 * errors reported by the server, plus UNKNOWN. fromInt turns a raw number into an enum value, and
 * to() then turns that value into a public TapPaymentResponseCode. This lets a server code reach
 * the caller as a response code.
 */
package com.taptap.payment.sdk.exception

import com.taptap.payment.api.bean.TapPaymentResponseCode

enum class ErrorCode constructor(private val code: Int) {
    /**
     * 共用错误码
     */
    UNKNOWN(100000),

    /**
     * client返回错误码
     */
    TIME_NOT_SYNC(1),
    NOT_LOGIN(2),
    PAYMENT_CANCEL(3),
    NETWORK_ERROR(4),
    NOT_SUPPORT_PAYMENT(5),
    PAYMENT_PARAMS_ERROR(6),
    PAYMENT_DOUBLE_CONFIRM_ERROR(7),

    /**
     * 服务端返回错误码
     */

    // 服务器内部错误
    INTERNAL_SERVER_ERROR(100023),

    // 不支持沙盒测试
    SANDBOX_NOT_SUPPORT(100025),

    // 商品不存在
    ITEM_NOT_FOUND(100001),

    // 商品数据发生改变
    ITEM_INFO_CHANGE(100017),

    // 重复购买非消耗品
    REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(100002),

    // 支付请求太频繁
    PAYMENT_TOO_MANY_REQUEST(100003),

    // 未找到对应订单
    ORDER_NOT_FOUND(100004),

    // 创建订单失败
    ORDER_CREATE_FAILED(100005),

    // 订单超时
    ORDER_TIMEOUT(100008),

    // 订单验证错误
    ORDER_VERIFY_ERROR(100018),

    // 语言/地区不可修改
    REGION_NOT_EDITABLE(100007),

    // 接口请求频率超过限制
    RATE_LIMIT_EXCEEDED(100029),

    // 支付失败
    PAYMENT_FAILED(100021),

    // 当前设备不支持购买此地区的商品
    PAYMENT_INVALID_REGION(100020),

    // return_url未定义
    PAYMENT_RETURN_URL_NOT_FOUND(100028),

    // 支付重复购买
    PAYMENT_ALREADY_PAID(100006),

    // 订单未批准
    ORDER_NOT_APPROVED(100024),

    // 下单时当前请求的商品暂不支持当前国家或地区的货币
    PAYMENT_CURRENCY_CODE_NOT_SUPPORT(100026),
    ;

    /**
     * Several codes share one public result. Every code not listed, including UNKNOWN and
     * PAYMENT_CANCEL, becomes ERROR.
     */
    fun to() = when (this) {
        INTERNAL_SERVER_ERROR -> TapPaymentResponseCode.SERVICE_UNAVAILABLE
        NETWORK_ERROR -> TapPaymentResponseCode.NETWORK_ERROR
        ITEM_NOT_FOUND -> TapPaymentResponseCode.ITEM_UNAVAILABLE
        REPEAT_PURCHASE_NON_CONSUMABLE_GOODS -> TapPaymentResponseCode.ITEM_ALREADY_OWNED
        PAYMENT_TOO_MANY_REQUEST, RATE_LIMIT_EXCEEDED -> TapPaymentResponseCode.RATE_LIMIT_EXCEEDED
        ORDER_NOT_FOUND, ORDER_CREATE_FAILED, ORDER_TIMEOUT, ORDER_VERIFY_ERROR -> TapPaymentResponseCode.BILLING_UNAVAILABLE
        NOT_SUPPORT_PAYMENT -> TapPaymentResponseCode.FEATURE_NOT_SUPPORTED
        NOT_LOGIN -> TapPaymentResponseCode.NOT_LOGIN
        PAYMENT_ALREADY_PAID -> TapPaymentResponseCode.PAYMENT_ALREADY_PAID
        else -> TapPaymentResponseCode.ERROR
    }

    companion object {
        /**
         * Searches all values in order, and since every code is distinct, at most one matches. For
         * example, fromInt(100004) gives ORDER_NOT_FOUND, which to() maps to BILLING_UNAVAILABLE,
         * while an unmatched number such as 0 gives null.
         */
        fun fromInt(intCode: Int): ErrorCode? {
            for (errorCode in ErrorCode.values()) {
                if (errorCode.code == intCode) {
                    return errorCode
                }
            }
            return null
        }
    }
}
