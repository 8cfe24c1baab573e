package com.wt.car.merchants.bean

class BatteryInfo {
    var name = ""
    var buy_time = ""
}
