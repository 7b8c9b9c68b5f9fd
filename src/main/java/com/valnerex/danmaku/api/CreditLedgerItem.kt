/*
 * Holds one credit ledger entry parsed by Gson; SerializedName maps snake_case keys, and nullable
 * fields cover entries that omit them.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class CreditLedgerItem(
    val id: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("entry_kind") val entryKind: String? = null,
    val operation: String? = null,
    val quantity: Int? = null,
    val delta: Int,
    @SerializedName("balance_after") val balanceAfter: Int? = null,
    val reason: String,
    val status: String,
)
