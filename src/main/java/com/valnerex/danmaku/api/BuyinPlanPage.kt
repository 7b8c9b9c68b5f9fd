/*
 * Holds one page of BuyinPlan results plus optional paging counts mapped by Gson.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinPlanPage(
    val items: List<BuyinPlan> = emptyList(),
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    val total: Int? = null,
)
