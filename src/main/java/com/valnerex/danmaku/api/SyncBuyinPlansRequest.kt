/*
 * Two optional flags serialized as fetch_details and pending_only_details.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Both default to null so either can be left unset.
 */
data class SyncBuyinPlansRequest(
    @SerializedName("fetch_details")
    val fetchDetails: Boolean? = null,
    @SerializedName("pending_only_details")
    val pendingOnlyDetails: Boolean? = null,
)
