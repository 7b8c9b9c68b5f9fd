/*
 * Audio segment of a script version: its text, an optional URL and checksum, and a sequence
 * number.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptVersionAudio(
    val id: String,
    val text: String,
    @SerializedName("audio_url") val audioUrl: String?,
    val checksum: String?,
    val sequence: Int
)
