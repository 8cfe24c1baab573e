// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.base

interface IBaseView {
    fun showLoading(msg: String)

    fun showLoading(msg: String, canCancel: Boolean, clear: Boolean)

    fun hideLoading()

    fun showToast(msg: String?)
}
