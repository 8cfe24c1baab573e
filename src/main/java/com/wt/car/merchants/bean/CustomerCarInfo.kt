package com.wt.car.merchants.bean

class CustomerCarInfo {
    var id = 0
    var brand = ""
    var price = ""
    var store_name = ""
    var car_time = ""
    var car_type = 0
    var up_time_array: List<CustomerCarDurationInfo> = ArrayList()
}
