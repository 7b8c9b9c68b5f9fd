/*
 * Models one playable entry decoded by Gson, nesting audio, playback and optional meta objects;
 * SerializedName maps its snake_case JSON keys.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class PlayItem(
    @SerializedName("play_id")
    val playId: String,
    val kind: String,
    val slot: String,
    val text: String,
    val audio: PlayAudio,
    val playback: PlayPlayback,
    val meta: PlayMeta?,
    @SerializedName("variant_index")
    val variantIndex: Int? = null,
    val alternates: List<PlayAlternate>? = null,
)
