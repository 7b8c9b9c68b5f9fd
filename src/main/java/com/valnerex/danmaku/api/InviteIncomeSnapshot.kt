/*
 * Holds invite income totals in fen together with the entries behind them.
 */
package com.valnerex.danmaku.api

data class InviteIncomeSnapshot(
    val totalFen: Int,
    val withdrawnFen: Int,
    val availableFen: Int,
    val items: List<InviteIncomeItem> = emptyList(),
)
