/*
 * Splash screen that shows full screen, runs a short countdown once the service agreement is
 * accepted or not needed, and then opens UserLoginCodeAct. initData either starts the countdown at
 * once or leaves that to the agreement dialog's agree button. Each TimingThread tick calls
 * onLoading, which counts mEndTime down and, on its last tick, opens login, stops the timer and
 * finishes. onDestroy stops and drops the timer so no tick arrives after the screen is gone.
 */
package com.wt.car.merchants.ui.act

import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.WindowManager

import com.qyc.library.utils.log.HHLog
import com.qyc.library.utils.thread.TimingThread
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.user.UserLoginCodeAct
import com.wt.car.merchants.utils.dialog.AgreementDialog

/**
 * 启动页
 */
class LauncherAct :ProAct(), TimingThread.ITimingThreadListener {

    /**
     * 计时器
     */
    private var timingThread: TimingThread? = null
    /**
     * Ticks left before leaving: starting at 2, the first tick logs 2 and lowers it to 1, and the
     * second tick sees 1 and navigates.
     */
    private var  mEndTime :Int=2

    override fun getLayoutId(): Int {
        return R.layout.act_launcher
    }

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }


    override fun initData() {

        // When isShowServiceAgreementDialog returns false, the countdown waits for the dialog:
        // disagree finishes this screen and agree starts the countdown.
        if (!isShowServiceAgreementDialog(object : AgreementDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_disagree) {
                        finish()
                    }
                    if (view.id == R.id.tv_agree) {
                        onStartLoading()
                    }
                }

            })){
            return

        }
        onStartLoading()

    }

    override fun initListener() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode== 8888){
            onIntent(UserLoginCodeAct::class.java)
            finish()
        }
    }

    private fun onStartLoading() {
        // The timer is created once and reused, so a later call restarts the same TimingThread
        // instead of adding a second one.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.threadDelayMillis = 1000
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    override fun onLoading() {
        HHLog.w("倒计时：$mEndTime")
        if(mEndTime <= 1){
            onIntent(UserLoginCodeAct::class.java)
            timingThread!!.stopThread()
            // finish is posted 500 ms later, so this screen closes only after the login screen has
            // been requested.
            Handler().postDelayed(Runnable {
                finish()
            }, 500)
        }
        mEndTime--
    }

    override fun onDestroy() {
        super.onDestroy()
        if (timingThread != null) {
            timingThread!!.stopThread()
            timingThread = null
        }
    }


}
