package com.wt.car.merchants.bean

class AgentStockBean {
    var id = 0
    var name = ""
    /** 1 = expanded */
    var status = 0
    var goods_list: List<GoodsListDTO> = ArrayList()

    class GoodsListDTO {
        var id = 0
        var name = ""
        var num = ""
        var shop_id = 0
        var shop_name = ""
        var userType = 0
    }
}
