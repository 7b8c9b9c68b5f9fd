/*
 * Models one live queue entry as Gson reads it, mapping snake_case JSON keys such as show_id and
 * audio_url onto camelCase properties.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, so no no-arg constructor exists and Gson skips Kotlin's null checks
 * when a non-null key is absent.
 */
data class LiveQueueItem(
    val id: String,
    @SerializedName("show_id") val showId: String,
    @SerializedName("runtime_id") val runtimeId: String,
    val type: String,
    val text: String,
    val sequence: Int,
    val status: String,
    @SerializedName("audio_url") val audioUrl: String?,
    val checksum: String?,
    val error: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("play_item") val playItem: PlayItem?
)
