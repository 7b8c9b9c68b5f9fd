/*
 * Holds the spend totals for one operation, one row of BillingOverview.operations, with Gson
 * mapping the snake_case keys.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BillingOperationStats(
    val operation: String,
    val label: String,
    @SerializedName("gross_spend") val grossSpend: Int,
    @SerializedName("refunds") val refunds: Int,
    @SerializedName("net_spend") val netSpend: Int
)
