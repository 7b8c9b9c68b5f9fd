/*
 * Counts from one sync run; every field may be absent and then stays null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinSyncResult(
    @SerializedName("account_id") val accountId: String? = null,
    val total: Any? = null,
    val upserted: Int? = null,
    val pages: Int? = null,
    @SerializedName("details_fetched") val detailsFetched: Int? = null,
    @SerializedName("details_failed") val detailsFailed: Int? = null,
)
