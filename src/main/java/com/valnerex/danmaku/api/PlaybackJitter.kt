/*
 * Holds optional jitter ranges for speed, volume in dB and gap in milliseconds; any list may be
 * null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class PlaybackJitter(
    @SerializedName("speed_range")
    val speedRange: List<Double>?,
    @SerializedName("volume_db_range")
    val volumeDbRange: List<Double>?,
    @SerializedName("gap_ms_range")
    val gapMsRange: List<Long>?,
)
