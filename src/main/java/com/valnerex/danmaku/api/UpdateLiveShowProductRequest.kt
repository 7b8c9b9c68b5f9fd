/*
 * Product update in which every one of the five fields is optional and defaults to null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, null fields are skipped, so only fields given a value appear in
 * the JSON; four of them are renamed to snake_case keys.
 */
data class UpdateLiveShowProductRequest(
    val enabled: Boolean? = null,
    @SerializedName("price_text")
    val priceText: String? = null,
    @SerializedName("promotion_text")
    val promotionText: String? = null,
    @SerializedName("stock_hint")
    val stockHint: String? = null,
    @SerializedName("extra_requirements")
    val extraRequirements: String? = null,
)
