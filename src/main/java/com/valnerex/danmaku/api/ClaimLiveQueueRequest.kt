/*
 * Body for a live-queue claim, carrying only a request_id field.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ClaimLiveQueueRequest(
    @SerializedName("request_id") val requestId: String,
)
