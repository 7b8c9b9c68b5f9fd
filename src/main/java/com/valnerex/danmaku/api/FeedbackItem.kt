/*
 * One feedback entry: its text, attached image URLs and an optional creation time string.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class FeedbackItem(
    val id: String = "",
    val content: String = "",
    @SerializedName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null,
)
