/*
 * Describes the product shown during a play, with Gson mapping each field to a snake_case JSON
 * key.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * productId and goodsIndex may be null, and state is main_playing whenever the constructor is
 * called without it.
 */
data class RuntimeProductContextRequest(
    @SerializedName("show_product_id")
    val showProductId: String,
    @SerializedName("product_id")
    val productId: String?,
    @SerializedName("play_id")
    val playId: String,
    @SerializedName("goods_index")
    val goodsIndex: Int?,
    @SerializedName("started_at")
    val startedAt: String,
    val state: String = "main_playing",
)
