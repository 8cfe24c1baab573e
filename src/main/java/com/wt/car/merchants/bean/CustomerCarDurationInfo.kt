package com.wt.car.merchants.bean

class CustomerCarDurationInfo {
    var name = ""
    var month = ""
    var up_time = ""
    /** 1 = overdue */
    var up_time_status = 0
    var option: List<String> = ArrayList()
}
