/*
 * Turns a player progress report into a snapshot update. The playing and paused flags come
 * straight from the player, and item text and index are recomputed through the service. Queue
 * counts keep their old values when no queue snapshot is given.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.player.LivePlayerProgress
import com.valnerex.danmaku.player.PlaybackQueueSnapshot

/**
 * Unlike the queue fields, duration and percent overwrite the old values even when null, so a
 * missing duration clears audioDurationMs.
 */
internal class PlaybackProgressUpdate(
    private val progress: LivePlayerProgress,
    private val item: PlayItem?,
    private val service: LiveRuntimeService,
    private val queueSnapshot: PlaybackQueueSnapshot?,
    private val percent: Int?,
    private val duration: Long?,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Negative positions are clamped to 0. A null item clears currentItemText and currentItemIndex.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                isAudioPlaying = progress.isPlaying,
                isAudioPaused = progress.isPaused,
                currentItemText = item?.let { play -> service.controlText(play) },
                currentItemIndex = item?.let { play -> service.mainIndex(play, queueSnapshot) },
                currentItemTotal = queueSnapshot?.mainCount ?: it.currentItemTotal,
                audioPositionMs = progress.positionMs.coerceAtLeast(0L),
                audioDurationMs = duration,
                pendingTempCount = queueSnapshot?.pendingTempCount ?: it.pendingTempCount,
                progressPercent = percent,
            )
}
