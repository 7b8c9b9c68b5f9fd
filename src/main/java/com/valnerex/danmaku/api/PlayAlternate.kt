/*
 * Pairs an alternate line of text with its audio and variant index.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class PlayAlternate(
    val text: String,
    val audio: PlayAudio,
    @SerializedName("variant_index") val variantIndex: Int,
)
