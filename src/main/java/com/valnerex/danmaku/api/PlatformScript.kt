/*
 * Script settings for one platform, parsed from JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Content can come through contentUrl or contentInline; both of these, as well as checksum and
 * signature, are nullable.
 */
data class PlatformScript(
    val platform: String,
    val source: String,
    @SerializedName("use_remote") val useRemote: Boolean,
    @SerializedName("fallback_asset") val fallbackAsset: String?,
    @SerializedName("default_url") val defaultUrl: String?,
    val version: String?,
    @SerializedName("content_url") val contentUrl: String?,
    @SerializedName("content_inline") val contentInline: String?,
    val checksum: String?,
    val signature: String?,
    val message: String?,
)
