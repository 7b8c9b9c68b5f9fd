/*
 * Holds one page of live interaction events, binding JSON next_cursor to a nullable nextCursor.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LiveInteractionsList(
    val items: List<LiveInteractionEvent> = emptyList(),
    @SerializedName("next_cursor") val nextCursor: Int? = null
)
