package com.wt.car.merchants.ui.act.user

import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.CommonUtil
import kotlinx.android.synthetic.main.act_about.*

/**
 * 关于我们：应用名称（布局中）与版本
 */
class AboutAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_about
    }

    override fun initView() {
        title = "关于我们"
    }

    override fun initListener() {

    }

    override fun initData() {
        text_version.text = "版本号：V" + CommonUtil.getVersionName(getContext())
    }
}
