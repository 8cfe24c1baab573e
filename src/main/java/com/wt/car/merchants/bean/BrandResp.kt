package com.wt.car.merchants.bean

import com.contrarywind.interfaces.IPickerViewData

class BrandResp : IPickerViewData {
    var id = 0
    var title = ""
    var isSelect = false

    override fun getPickerViewText(): String {
        return title
    }
}
