/*
 * Copies queue position; nextMainIndex reaches mainCount once a cycle is used up.
 */
package com.valnerex.danmaku.player

data class PlaybackQueueSnapshot(
    val mainCount: Int,
    val currentMainIndex: Int?,
    val pendingTempCount: Int,
    val cycleIndex: Long? = null,
    val nextMainIndex: Int = 0,
)
