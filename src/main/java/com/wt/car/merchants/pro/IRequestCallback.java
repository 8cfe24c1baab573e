package com.wt.car.merchants.pro;

import org.json.JSONException;

/**
 * onRequestFinish is called after every request, even when neither onRequestSuccess nor
 * onRequestError was called.
 */
public interface IRequestCallback extends IProCallback {
    /*
     * 请求成功
     */
    void onRequestSuccess(String msg, String response) throws JSONException;
    /*
     * 请求失败
     */
    void onRequestError(String response);
    /*
     * 请求结束
     */
    void onRequestFinish();
}
