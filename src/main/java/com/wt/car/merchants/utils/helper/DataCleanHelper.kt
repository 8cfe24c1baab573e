/*
 * Sums the byte sizes of every file under the internal and external cache directories and formats
 * the total with a unit. It clears both directories by deleting their children while keeping the
 * directories themselves. A missing external cache directory counts as 0 bytes.
 */
package com.wt.car.merchants.utils.helper

import android.content.Context
import java.io.File
import java.text.DecimalFormat

/**
 * Size and clearing of the app's internal and external cache directories.
 */
object DataCleanHelper {

    fun getTotalCacheSize(context: Context?): String {
        val size = getFolderSize(context!!.cacheDir) + getFolderSize(context.externalCacheDir)
        val units = arrayOf("B", "KB", "MB", "GB")
        var i = 0
        var value = size.toDouble()
        // Divides by 1024 until the value is below 1024 or the unit is GB: 1536 bytes gives 1.5KB,
        // and 0 gives 0B.
        while (value >= 1024 && i < units.size - 1) {
            value /= 1024
            i++
        }
        return DecimalFormat("#0.#").format(value) + units[i]
    }

    fun clearAllCache(context: Context?) {
        context!!.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun getFolderSize(dir: File?): Long {
        return dir?.walk()?.filter { it.isFile }?.sumOf { it.length() } ?: 0
    }
}
