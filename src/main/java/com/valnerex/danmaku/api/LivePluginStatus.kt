/*
 * Carries the live plugin's connection status; every field has a default, so a missing key reads
 * as not_connected and disconnected.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LivePluginStatus(
    val state: String = "not_connected",
    val connected: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("last_heartbeat_at") val lastHeartbeatAt: String? = null
)
