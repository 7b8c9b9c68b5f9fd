package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

// =========== 直播间互动事件 ===========
data class LiveInteractionEvent(
    val id: String,
    val cursor: Int,
    val type: String,
    val nickname: String,
    val content: String? = null,
    @SerializedName("room_url") val roomUrl: String,
    @SerializedName("occurred_at") val occurredAt: String,
    @SerializedName("received_at") val receivedAt: String,
)
