/*
 * Gives Gson the generic list type needed to parse CarInfo arrays.
 */
package com.wt.car.merchants.ui.act.car

import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.bean.CarInfo

class CarListTypeToken : TypeToken<MutableList<CarInfo>>()
