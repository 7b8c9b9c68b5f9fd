/*
 * Maps runtime_id, status and last_heartbeat_at from JSON; the timestamp stays an unparsed string.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LiveRuntimeHeartbeatResult(
    @SerializedName("runtime_id") val runtimeId: String,
    val status: String,
    @SerializedName("last_heartbeat_at") val lastHeartbeatAt: String
)
