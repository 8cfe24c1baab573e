package com.wt.car.merchants.utils

import android.content.Context

object CommonUtil {

    fun getVersionName(context: Context?): String {
        return context!!.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    fun getVersionCode(context: Context?): Int {
        return context!!.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }
}
