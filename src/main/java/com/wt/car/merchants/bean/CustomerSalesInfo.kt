package com.wt.car.merchants.bean

import java.text.DecimalFormat

class CustomerSalesInfo {
    var id = 0
    var really_name = ""
    var mobile = ""
    var car_list: List<CarListDTO> = ArrayList()

    class CarListDTO {
        var user_id = 0
        var brand = ""
        var price = ""
        var car_time = ""
        var tips = ""

        fun StringFormatToTwo(value: String): String {
            if (value.isEmpty()) {
                return "0.00"
            }
            return DecimalFormat("#0.00").format(value.toDouble())
        }
    }
}
