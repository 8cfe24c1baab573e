/*
 * Shows the yes/no dialog over an About screen and sets its three texts after show(). It saves
 * once with no choice, then chooses no and saves again. The OnClick callback writes the reported
 * type into chosen, so only the last report is checked.
 */
package com.wt.car.merchants

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wt.car.merchants.ui.act.user.AboutAct
import com.wt.car.merchants.utils.dialog.CheckYesOrNoDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J27: the yes/no chooser shows its texts, refuses to save with no choice, and reports the choice. */
class CheckYesOrNoDialogTest : JobTest() {
    @Test
    fun choiceIsRequiredAndReported() {
        var chosen = 0
        val dialog = CheckYesOrNoDialog(start(AboutAct::class.java), object : CheckYesOrNoDialog.OnClick {
            override fun click(type: Int) {
                chosen = type
            }
        })
        // The texts are set after show() and read back from the dialog's own views.
        dialog.show()
        dialog.setTitle("是否已上牌")
        dialog.setYesStr("已上牌")
        dialog.setNoStr("未上牌")
        assertEquals("是否已上牌", dialog.findViewById<TextView>(R.id.text_title).text)
        assertEquals("已上牌", dialog.findViewById<TextView>(R.id.text_yes).text)
        assertEquals("未上牌", dialog.findViewById<TextView>(R.id.text_no).text)

        // Saving with nothing chosen must raise this toast and keep the dialog open.
        dialog.findViewById<View>(R.id.text_save).performClick()
        assertEquals("请选择", toast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.no_layout).performClick()
        // mark returns the resource a tick image was made from, which tells the selected picture
        // from the normal one.
        val mark = { id: Int -> shadowOf(dialog.findViewById<ImageView>(id).drawable).createdFromResId }
        assertEquals(R.mipmap.pic_check_select, mark(R.id.img_no))
        assertEquals(R.mipmap.pic_check_normal, mark(R.id.img_yes))
        dialog.findViewById<View>(R.id.text_save).performClick()
        // Choosing no must report type 2 and close the dialog.
        assertEquals(2, chosen)
        assertFalse(dialog.isShowing)
    }
}
