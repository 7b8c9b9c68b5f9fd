/*
 * Holds per-item playback settings; priority and interrupt use their property names as JSON keys.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * goodsIndex is nullable, unlike the other three fields.
 */
data class PlayPlayback(
    val priority: Int,
    val interrupt: String,
    @SerializedName("delay_sec_after")
    val delaySecAfter: Double,
    @SerializedName("goods_index")
    val goodsIndex: Int?,
)
