package com.wt.car.merchants.ui.act.news

import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.bean.NewsInfo

/**
 * @Description: 土特产信息列表
 */
internal class NewsListType : TypeToken<List<NewsInfo>>()
