package com.wt.car.merchants.pro

import android.content.Context
import android.widget.Toast
import com.qyc.library.utils.dialog.BaseDialog

/**
 * Base of the app's dialogs.
 */
abstract class ProDialog(context: Context?) : BaseDialog(context) {
    fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
