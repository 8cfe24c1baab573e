/*
 * Wraps the payV2 result map, turning each missing or null key into an empty string.
 */
package com.wt.car.merchants.utils.pay.alipay

/**
 * The result map of PayTask.payV2; resultStatus "9000" means paid.
 */
class AliPayResult(rawResult: Map<String?, String?>) {
    val resultStatus: String = rawResult["resultStatus"] ?: ""
    val result: String = rawResult["result"] ?: ""
    val memo: String = rawResult["memo"] ?: ""
}
