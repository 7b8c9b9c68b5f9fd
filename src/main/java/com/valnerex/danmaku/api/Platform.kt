/*
 * Describes one platform entry parsed from JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * fallbackAsset and capabilities are nullable, so callers must handle their absence.
 */
data class Platform(
    val code: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("default_url") val defaultUrl: String,
    @SerializedName("fallback_asset") val fallbackAsset: String?,
    val enabled: Boolean,
    val capabilities: Capabilities?,
)
