/*
 * Reports an Alipay attempt: success carries nothing, failure carries the parsed result.
 */
package com.wt.car.merchants.utils.pay.alipay

interface IAliPayCallback {
    fun aliPaySuccess()

    fun aliPayFail(result: AliPayResult)
}
