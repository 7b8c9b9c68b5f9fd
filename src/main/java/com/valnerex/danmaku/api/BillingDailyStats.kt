/*
 * One date's gross spend, refunds and net spend, read from snake_case JSON fields.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BillingDailyStats(
    val date: String,
    @SerializedName("gross_spend") val grossSpend: Int,
    @SerializedName("refunds") val refunds: Int,
    @SerializedName("net_spend") val netSpend: Int,
)
