package com.wt.car.merchants.bean

/**
 * The logged-in user from the login data; SharedPreferenceHelper stores it as JSON.
 */
class UserInfo {
    var uid = 0
    var token = ""
    var name = ""
    /** 1 head store, 2 agent, other store staff */
    var is_admin = 0
    var is_invest = 0
    var is_reduce = 0
}
