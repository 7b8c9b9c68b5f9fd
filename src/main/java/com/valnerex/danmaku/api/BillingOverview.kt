/*
 * Bundles the balance with optional monthly stats and daily and per-operation lists.
 */
package com.valnerex.danmaku.api

data class BillingOverview(
    val balance: Int,
    val month: BillingMonthStats? = null,
    val daily: List<BillingDailyStats> = emptyList(),
    val operations: List<BillingOperationStats> = emptyList()
)
