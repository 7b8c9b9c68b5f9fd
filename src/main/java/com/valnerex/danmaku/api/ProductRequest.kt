/*
 * Holds a product's details for a JSON request body, mapping snake_case keys onto the Kotlin
 * properties.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only title is required, and replyCategory is the only field with a default, which is null.
 */
data class ProductRequest(
    @SerializedName("reply_category") val replyCategory: String? = null,
    val title: String,
    @SerializedName("selling_points") val sellingPoints: String?,
    @SerializedName("price_text") val priceText: String?,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("product_url") val productUrl: String?
)
