package com.wt.car.merchants.bean

class ImgBean {
    var img_id = 0
    var imgurl = ""
}
