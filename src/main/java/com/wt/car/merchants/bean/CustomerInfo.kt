package com.wt.car.merchants.bean

class CustomerInfo {
    var user_id = 0
    var really_name = ""
    var mobile = ""
    var num = ""
    var up_time = ""
    var up_name = ""
}
