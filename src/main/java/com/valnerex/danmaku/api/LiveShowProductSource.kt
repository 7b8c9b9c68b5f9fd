/*
 * Describes the catalog product nested in a LiveShowProduct; Gson maps its snake_case JSON keys
 * onto these fields through SerializedName.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and title have no default; source falls back to "manual" and status to "active", and
 * every other field to null.
 */
data class LiveShowProductSource(
    val id: String,
    val title: String,
    @SerializedName("selling_points") val sellingPoints: String? = null,
    @SerializedName("price_text") val priceText: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("product_url") val productUrl: String? = null,
    @SerializedName("external_id") val externalId: String? = null,
    val source: String = "manual",
    @SerializedName("platform_code") val platformCode: String? = null,
    val status: String = "active",
)
