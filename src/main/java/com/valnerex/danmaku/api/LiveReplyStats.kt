/*
 * Holds reply counters for one runtime, read from JSON by Gson; runtimeId is nullable.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LiveReplyStats(
    @SerializedName("runtime_id") val runtimeId: String?,
    val matched: Int,
    val queued: Int,
    val played: Int,
    val cooldown: Int,
    @SerializedName("human_review") val humanReview: Int,
    val failed: Int
)
