/*
 * Gson request body for adding a product to a live show. SerializedName maps fields to snake_case
 * JSON keys. Only productId is required, and the other fields default to null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class AddLiveShowProductRequest(
    @SerializedName("product_id") val productId: String,
    @SerializedName("sort_order") val sortOrder: Int? = null,
    val enabled: Boolean? = null,
    @SerializedName("price_text") val priceText: String? = null,
    @SerializedName("promotion_text") val promotionText: String? = null,
    @SerializedName("stock_hint") val stockHint: String? = null,
    @SerializedName("extra_requirements") val extraRequirements: String? = null,
)
