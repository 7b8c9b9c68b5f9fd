/*
 * Request body naming the playback protocol version, which defaults to 2.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class PlaybackProtocolRequest(
    @SerializedName("playback_protocol_version")
    val playbackProtocolVersion: Int = 2,
)
