/*
 * Holds one page of ledger items alongside the total count and page_size from JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class CreditLedgerPage(
    val total: Int,
    val page: Int,
    @SerializedName("page_size") val pageSize: Int,
    val items: List<CreditLedgerItem> = emptyList(),
)
