/*
 * Holds a play plan read from or written to JSON with Gson, where each @SerializedName maps a
 * snake_case key onto a Kotlin property.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only runtimeId and showId have no default; when built in Kotlin, the rest fall back to null,
 * false, an empty playlist, protocol 1 and cycle 0.
 */
data class PlayPlan(
    @SerializedName("runtime_id")
    val runtimeId: String,
    @SerializedName("show_id")
    val showId: String,
    @SerializedName("play_mode")
    val playMode: String? = null,
    @SerializedName("local_greet_capture_enabled")
    val localGreetCaptureEnabled: Boolean = false,
    @SerializedName("mobile_interaction_capture_enabled")
    val mobileInteractionCaptureEnabled: Boolean = false,
    @SerializedName("main_playlist")
    val mainPlaylist: List<PlayItem> = emptyList(),
    @SerializedName("protocol_version")
    val protocolVersion: Int = 1,
    @SerializedName("cycle_index")
    val cycleIndex: Long = 0,
)
