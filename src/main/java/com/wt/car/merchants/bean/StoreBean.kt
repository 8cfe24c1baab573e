package com.wt.car.merchants.bean

class StoreBean {
    var id = 0
    var name = ""
    var icon = ""
    var small_ad = ""
    var address = ""
    var mobile = ""
    var money_num = ""
    var money = ""
    var battery_money = ""
    var battery_num = ""
    var isSelect = false
}
