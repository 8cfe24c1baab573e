/*
 * Gson type token that deserializes a JSON array into a mutable RecordInfo list.
 */
package com.wt.car.merchants.ui.act.store

import com.google.gson.reflect.TypeToken

class RecordInfoListToken : TypeToken<MutableList<StoreRechargeAllRecordAct.RecordInfo>>() {
}
