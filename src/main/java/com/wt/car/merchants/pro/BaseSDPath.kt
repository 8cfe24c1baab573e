package com.wt.car.merchants.pro

import com.qyc.library.BaseApp
import java.io.File

object BaseSDPath {
    /** Photos taken or saved by the app: "album" in the app's external files dir, else its cache dir. */
    val BASE_ALBUM_IMG_PATH: String = File(BaseApp.getApp().getExternalFilesDir(null) ?: BaseApp.getApp().cacheDir, "album").path
}
