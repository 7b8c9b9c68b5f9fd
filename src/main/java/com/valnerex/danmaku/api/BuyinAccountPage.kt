/*
 * Holds one Gson-mapped page of accounts with optional page, page_size and total counts.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinAccountPage(
    val items: List<BuyinAccount> = emptyList(),
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    val total: Int? = null,
)
