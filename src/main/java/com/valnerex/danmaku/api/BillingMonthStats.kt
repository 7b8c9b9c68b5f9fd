/*
 * Holds a month's billing totals; Gson maps the snake_case JSON keys to these properties.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BillingMonthStats(
    val income: Int,
    @SerializedName("gross_spend") val grossSpend: Int,
    @SerializedName("refunds") val refunds: Int,
    @SerializedName("net_spend") val netSpend: Int
)
