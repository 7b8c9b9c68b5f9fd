/*
 * Pairs a connection code with its expiry time, both kept as plain strings.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class PluginConnectionCode(
    @SerializedName("connection_code")
    val connectionCode: String,
    @SerializedName("expires_at")
    val expiresAt: String,
)
