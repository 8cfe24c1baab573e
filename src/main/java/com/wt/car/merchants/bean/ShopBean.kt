package com.wt.car.merchants.bean

/**
 * A shop of the agent's list, or a goods row of the goods list (id, icon, name, content).
 */
class ShopBean {
    var id = 0
    var icon = ""
    var name = ""
    var content = ""
    var username = ""
    var password = ""
    var mobile = ""
    var address = ""
    var customer_num = 0
    var isSelect = false
}
