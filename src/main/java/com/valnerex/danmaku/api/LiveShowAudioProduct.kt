/*
 * Gson model of one show product's audio state, with an overall status, an optional error, counts
 * of total, ready and failed segments, and the segment list.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * The three counts are separate fields that default to zero, and nothing here computes them from
 * the segment list.
 */
data class LiveShowAudioProduct(
    @SerializedName("show_product_id")
    val showProductId: String,
    @SerializedName("product_id")
    val productId: String,
    @SerializedName("audio_status")
    val audioStatus: String,
    @SerializedName("audio_error")
    val audioError: String? = null,
    @SerializedName("total_segments")
    val totalSegments: Int = 0,
    @SerializedName("ready_segments")
    val readySegments: Int = 0,
    @SerializedName("failed_segments")
    val failedSegments: Int = 0,
    val segments: List<LiveShowAudioSegment> = emptyList(),
)
