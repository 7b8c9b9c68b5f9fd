/*
 * Carries one invite commission entry for display, with its amounts in fen.
 */
package com.valnerex.danmaku.api

data class InviteIncomeItem(
    val id: String,
    val displayName: String,
    val level: String,
    val sourceAmountFen: Int,
    val incomeFen: Int,
    val createdAt: String? = null,
    val status: String = "settled",
)
