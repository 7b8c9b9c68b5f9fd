/*
 * Holds the optional metadata a PlayItem carries, decoded by Gson, where SerializedName maps
 * snake_case JSON keys onto the camelCase properties.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so an object carrying any subset of these keys,
 * even none, still builds a PlayMeta.
 */
data class PlayMeta(
    val nickname: String? = null,
    @SerializedName("segment_id")
    val segmentId: String? = null,
    @SerializedName("variant_id")
    val variantId: String? = null,
    val source: String? = null,
    @SerializedName("product_id")
    val productId: String? = null,
    @SerializedName("product_title")
    val productTitle: String? = null,
    @SerializedName("show_product_id")
    val showProductId: String? = null,
    @SerializedName("queue_item_id")
    val queueItemId: String? = null,
    @SerializedName("script_version_id")
    val scriptVersionId: String? = null,
    @SerializedName("script_version_index")
    val scriptVersionIndex: Int? = null,
    @SerializedName("script_version_count")
    val scriptVersionCount: Int? = null,
    @SerializedName("script_segment_index")
    val scriptSegmentIndex: Int? = null,
    @SerializedName("script_segment_count")
    val scriptSegmentCount: Int? = null,
)
