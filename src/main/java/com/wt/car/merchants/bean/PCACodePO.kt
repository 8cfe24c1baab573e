package com.wt.car.merchants.bean

/**
 * A node of the province/city/area tree from ZONE_LIST_URL.
 */
class PCACodePO : AddressInfoPO() {
    var son_list: List<PCACodePO> = ArrayList()
}
