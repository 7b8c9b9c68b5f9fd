/*
 * Carries one live-room interaction mapped by Gson from snake_case JSON keys; content, the product
 * id and the context start time may be null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class MobileInteractionEvent(
    @SerializedName("event_id") val eventId: String,
    val type: String,
    val nickname: String,
    val content: String?,
    @SerializedName("room_url") val roomUrl: String,
    @SerializedName("occurred_at") val occurredAt: String,
    @SerializedName("show_product_id") val showProductId: String? = null,
    @SerializedName("context_started_at") val contextStartedAt: String? = null
)
