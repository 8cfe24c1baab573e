package com.wt.car.merchants.bean

class BannerInfo {
    var icon = ""
}
