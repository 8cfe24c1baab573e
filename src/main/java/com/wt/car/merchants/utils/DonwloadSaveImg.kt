package com.wt.car.merchants.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.wt.car.merchants.pro.BaseSDPath
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

object DonwloadSaveImg {

    /**
     * Downloads the image on a background thread into the album directory and toasts the result.
     */
    fun donwloadImg(context: Context, url: String) {
        Thread {
            val msg = try {
                val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
                if (!response.isSuccessful) throw IOException(response.message())
                val dir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                dir.mkdirs()
                val file = File(dir, "${System.currentTimeMillis()}.jpg")
                response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                "图片已保存至" + file.path
            } catch (e: Exception) {
                "图片保存失败"
            }
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        }.start()
    }
}
