package com.wt.car.merchants.bean

class NewsInfo {
    var id = 0
    var imgarr: List<ImgBean> = ArrayList()
    var title = ""
    var create_time = ""
    var content = ""
    var video = ""
    var video_url = ""
    var share_url = ""
}
