/*
 * Audio details for a line, where status is the only non-null field.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * durationMs is given in milliseconds.
 */
data class PlayAudio(
    val status: String,
    val url: String?,
    val checksum: String?,
    val mime: String?,
    @SerializedName("duration_ms") val durationMs: Long?,
)
