/*
 * Holds one product record decoded from JSON whose snake_case keys are mapped by Gson's
 * SerializedName annotations; id, title, source and status are declared non-null, while every
 * other field is nullable.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class Product(
    @SerializedName("reply_category") val replyCategory: String? = null,
    val id: String,
    val title: String,
    @SerializedName("selling_points") val sellingPoints: String?,
    @SerializedName("price_text") val priceText: String?,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("product_url") val productUrl: String? = null,
    @SerializedName("external_id") val externalId: String?,
    val source: String,
    @SerializedName("platform_code") val platformCode: String?,
    val status: String,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,
)
