/*
 * Feedback body: required text plus image URLs, an empty list by default.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class CreateFeedbackRequest(
    val content: String,
    @SerializedName("image_urls") val imageUrls: List<String> = emptyList(),
)
