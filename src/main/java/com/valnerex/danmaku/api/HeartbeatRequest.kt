/*
 * Heartbeat request body carrying only the device id, sent as device_id.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class HeartbeatRequest(
    @SerializedName("device_id") val deviceId: String,
)
