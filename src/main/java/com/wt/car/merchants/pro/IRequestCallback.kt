package com.wt.car.merchants.pro

import org.json.JSONException

/**
 * onRequestFinish is called after every request, even when neither onRequestSuccess nor
 * onRequestError was called.
 */
interface IRequestCallback : IProCallback {
    /*
     * 请求成功
     */
    @Throws(JSONException::class)
    fun onRequestSuccess(msg: String, response: String)
    /*
     * 请求失败
     */
    fun onRequestError(response: String)
    /*
     * 请求结束
     */
    fun onRequestFinish()
}
