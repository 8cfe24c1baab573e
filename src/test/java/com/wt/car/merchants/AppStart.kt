/*
 * Launches whichever activity the manifest names as launcher and lets the main looper run for
 * about three seconds. It then reports what is on screen. Texts are gathered depth-first from
 * visible views only. A showing dialog takes the activity's place in the report and is drawn over
 * it in the screenshot.
 */
package com.wt.car.merchants

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the app as its host would (README: `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`):
 * the backend stand-in, the manifest's launcher activity, a few seconds of the main looper; then prints the
 * activity and any dialog showing with their texts, and saves a screenshot to target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart : JobTest() {
    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The launch intent comes from the package manager, so the started activity follows the
        // manifest.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().visible().get()
        // 30 steps of 100 ms let delayed posts of up to three seconds run before anything is read.
        for (i in 1..30) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        println("Activity: ${activity.javaClass.name}  ${texts(activity.window.decorView)}")
        val dialog = dialog()
        var shown = activity.window.decorView
        if (dialog != null && dialog.isShowing) {
            shown = dialog.window!!.decorView
            println("Dialog: ${dialog.javaClass.name}  ${texts(shown)}")
        }
        // The bitmap takes the activity window's size. A dialog is drawn into the same bitmap, not
        // saved on its own.
        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        activity.window.decorView.draw(canvas)
        if (shown !== activity.window.decorView) {
            // Alpha 0x80 black dims the activity behind the dialog. The translate centres the
            // dialog using both window sizes, e.g. (720 - 600) / 2 = 60 px across.
            canvas.drawARGB(0x80, 0, 0, 0)
            canvas.translate((bitmap.width - shown.width) / 2f, (bitmap.height - shown.height) / 2f)
            shown.draw(canvas)
        }
        val out = File("target/screenshots/start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    /**
     * A hidden view adds nothing, children included. A blank TextView adds nothing. EditText and
     * Button are TextViews, so their texts are listed too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
