package com.wt.car.merchants

import com.wt.car.merchants.ui.act.LauncherAct
import org.junit.Assert.assertTrue
import org.junit.Test

class StartJobTest : JobTest() {
    @Test
    fun firstRunShowsAgreement() {
        val launcher = start(LauncherAct::class.java)
        waitFor("agreement") { dialog()?.isShowing == true }
        assertTrue(dialog()!!.findViewById<android.widget.TextView>(R.id.tv_sub_title).text.contains("用户协议"))
    }
}
