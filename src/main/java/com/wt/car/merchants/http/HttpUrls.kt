/*
 * Holds the full addresses of the app's backend endpoints as values on a companion object, so
 * callers read them without creating an instance. Each endpoint value except FILE_IP is IP joined
 * directly to a path, with no separator added. For that reason every path here begins with "/" and
 * IP must not end with one. Kotlin runs these initializers top to bottom once, so every address is
 * fixed when the companion object is first touched.
 */
package com.wt.car.merchants.http

class HttpUrls {

    companion object {

        /**
         * Picks the base host for every endpoint below. It is read once, when the companion object
         * initializes; the system property "carshop.api" (e.g. a backend on this machine) replaces it.
         */
        private val isDebug :Boolean = false
        val IP = System.getProperty("carshop.api") ?: if (isDebug) "https://debug.carshop.example/app" else "https://api.carshop.example/app"
        /**
         * This host stands apart from IP. It lacks the "/app" suffix, the system property does not
         * change it, and none of the values below are built from it.
         */
        val FILE_IP = "https://files.carshop.example"

        /**
         * These values must stay below IP. Initializers run in order, so a value that read IP
         * before IP was assigned would see null and concatenate the text "null".
         */
        val VERSION_URL = IP + "/index/check_version"
        val UPLOAD_IMG_URL = IP + "/themes/upload"             //上传头像，执照
        val UPLOAD_FILE_URL = IP + "/Upload/upload_file"
        val ZONE_LIST_URL = IP + "/Themes/china_ad"
        val AUTH_INFO_URL = IP + "/themes/auth"            //实名认证
        val CODE_URL = IP + "/themes/sendCode"             //获取验证码
        val LOGIN_CODE_URL = IP + "/login/yzm_login"
        val LOGIN_PWD_URL = IP + "/login/login"
        /**
         * USER_INFO_EDIT_URL, CHANGE_PWD_URL and SET_SCORE_URL all produce the same string,
         * "/User/up_store" on IP, so a request cannot be told apart from the others by its URL
         * alone.
         */
        val USER_INFO_URL = IP + "/user/store"             //用户信息

        /**
         * This value is grouped with the user endpoints but is built on the Agent path prefix.
         */
        val USER_PUSH_ID_URL = IP + "/Agent/bang_pushId"    //绑定pushId
        val USER_INFO_EDIT_URL = IP + "/User/up_store"     //用户信息修改
        val USER_LOGOUT_URL = IP + "/User/cancel"          //注销用户
        val STORE_ADD_URL = IP + "/Store/add_store"        //添加车店铺
        val STORE_LIST_URL = IP + "/Store/store_list"      //车店铺列表
        val STORE_DETAILS_URL = IP + "/Store/store_detail" //车店铺详情
        val STORE_DEL_URL = IP + "/Store/del_store"        //车店铺删除
        val STORE_RESET_PWD_URL = IP + "/Store/reset_pwd"  //车店铺重置密码
        val CHANGE_PWD_URL = IP + "/User/up_store"         //修改密码
        val STORE_BATTERY_ADD_URL = IP + "/Store/add_battery"  //车店铺-绑定电池
        val STORE_BUY_LIST_URL = IP + "/Store/get_store"   //车店铺-买车-车店铺列表
        val STORE_BUY_CAR_DATE_URL = IP + "/Store/get_upTime"  //车店铺-买车-日期
        val STORE_ADD_CAR_URL = IP + "/Store/add_car"      //车店铺-买车-添加车辆
        val CUSTOMER_CAR_DETAILS_URL = IP + "/Store/customer_car_detail"    //车店铺-客户-根据客户car_id查看车辆详情
        /**
         * Store-side battery actions, such as records, count changes, scan lookup, recharge and
         * sale, all use the Battery prefix rather than Store.
         */
        val STORE_SELF_RECORD_URL = IP + "/Battery/store_order"              //车店铺-自用-记录
        val STORE_ALL_RECORD_URL = IP + "/Battery/shopOrder"                //车店铺-所有-记录
        val STORE_EDIT_RECHARGE_COUNT_URL = IP + "/Battery/up_num"          //车店铺-自用-调整次数
        val STORE_SCAN_RESULT_URL = IP + "/Battery/sel_customer"     //车店铺-自用-扫码结果
        val STORE_RECHARGE_URL = IP + "/Battery/chongzhi"    //车店铺-自用-充值
        val STORE_SALES_URL = IP + "/Battery/reduce"                //车店铺-自用-售卖

        val SHOP_HOME_URL = IP + "/Shop/home"   //车店铺-个人中心
        val SHOP_BRAND_URL = IP + "/Shop/server"     //维修服务-品牌服务列表
        val SHOP_BRAND_SETTING_URL = IP + "/Shop/set_server"    //维修服务-品牌服务设置
        val SHOP_BRAND_DETAILS_URL = IP + "/Shop/server_detail"    //维修服务-品牌服务详情
        val SHOP_BRAND_ADD_URL = IP + "/Shop/server_content"    //维修服务-品牌添加内容
        val SHOP_CAR_ADD_URL = IP + "/Shop/add_car"    //维修服务-添加车辆
        val SHOP_CAR_LIST_URL = IP + "/Shop/car_list"  //维修服务-车辆列表
        val SHOP_CAR_DEL_URL = IP + "/Shop/del_car"    //维修服务-车辆删除
        val NEWS_ADD_URL = IP + "/Shop/add_news"    //服务项目-添加消息
        val NEWS_LIST_URL = IP + "/Shop/news_list"   //服务项目-消息列表
        val NEWS_DETAILS_URL = IP + "/Shop/news_detail"  //服务项目-消息详情
        val NEWS_DEL_URL = IP + "/Shop/del_news"          //服务项目-消息删除

        val CUSTOMER_ADD_URL = IP + "/Customer/add_customer"
        val CUSTOMER_SALES_ADD_URL = IP + "/Customer/add_saleCustomer"
        val CUSTOMER_LIST_URL = IP + "/Customer/customer_list"   //客户管理-客户列表
        val CUSTOMER_DETAILS_URL = IP + "/Customer/customer_detail"   //客户管理-客户详情
        val CUSTOMER_SALES_LIST_URL = IP + "/Customer/seal_customer"   //客户管理-客户户售列表
        /**
         * This value is listed with the customer endpoints but uses the Battery prefix, the same
         * one as STORE_RECHARGE_URL.
         */
        val CUSTOMER_USE_RECORD_URL = IP + "/Battery/chongzhi_list"   //客户管理-客户使用记录列表
        val CUSTOMER_DELETE_URL = IP + "/Customer/del_customer"    //客户管理-客户删除
        val CUSTOMER_VERIFY_EXIST_URL = IP + "/Customer/customer_mobile"     //客户管理-验证手机号是否存在

        /**
         * The help and message values share the Message prefix, which PUSH_LIST_URL below also
         * uses.
         */
        val OTHER_HELP_URL = IP + "/Message/help_list"              //客户管理-帮助列表
        val OTHER_HELP_DETAILS_URL = IP + "/Message/help_details"   //客户管理-帮助详情
        val OTHER_MESSAGE_LIST_URL = IP + "/Message/my_message"     //其他-消息列表
        val OTHER_MESSAGE_DETAILS_URL = IP + "/Message/message"     //其他-消息详情

        val RELEASE_GOODS_URL = IP + "/Agent/add_products"      //代理商-发布商品
        val SHOP_LIST_URL = IP + "/Agent/get_shopList"          //代理商-车店铺列表
        val SHOP_ADD_URL = IP + "/Agent/add_shoper"              //代理商-绑定车店铺
        val RELEASE_PUSH_URL = IP + "/Agent/send_msg"          //代理商-发布推送
        val GOODS_LIST_URL = IP + "/Agent/agent_products"      //代理商-商品列表
        val GOODS_DETAIL_URL = IP + "/Agent/agent_productsDetails"      //代理商-商品详情
        val PUSH_LIST_URL = IP + "/Message/push_list"      //代理商-发布的推送列表
        /**
         * This value is commented as a store action, yet it uses the Agent prefix, alongside the
         * agent push endpoint RELEASE_PUSH_URL.
         */
        val SHOP_RELEASE_PUSH_URL = IP + "/Agent/send_msgByUser"     //车店铺-发布推送
        val AGENT_STORE_URL = IP + "/Agent/goods_list"      //代理仓库
        val AGENT_STORE_ADD_URL = IP + "/Agent/add_goods"        //代理仓库-添加商品
        val AGENT_STORE_DETAIL_URL = IP + "/Agent/goods_details"        //代理仓库-查看商品
        val AGENT_STORE_NUM_URL = IP + "/Agent/up_goodsNum"        //代理仓库-修改商品数量
        val GOODS_DELETE_URL = IP + "/Agent/del_products" //代理商-删除商品


        /**
         * This value is the same string as USER_INFO_EDIT_URL and CHANGE_PWD_URL.
         */
        val SET_SCORE_URL = IP + "/User/up_store"   //个人中心-评分
    }
}
