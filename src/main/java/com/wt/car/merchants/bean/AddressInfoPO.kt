package com.wt.car.merchants.bean

import com.contrarywind.interfaces.IPickerViewData

/**
 * A province, city or area of the picker.
 */
open class AddressInfoPO(var id: Int = 0, var title: String = "", var szm: String? = null) : IPickerViewData {

    override fun getPickerViewText(): String {
        return title
    }
}
