/*
 * Carries one reading of player state, in which the item and duration may be null.
 */
package com.valnerex.danmaku.player

import com.valnerex.danmaku.api.PlayItem

data class LivePlayerProgress(
    val item: PlayItem?,
    val positionMs: Long,
    val durationMs: Long?,
    val isPlaying: Boolean,
    val isPaused: Boolean,
)
