/*
 * Snapshot transform that resets the playing, paused, current item and audio progress fields, and
 * refreshes only pendingTempCount from the service's live player.
 */
package com.valnerex.danmaku.live

internal class EnsurePlayerPendingUpdate(
    private val service: LiveRuntimeService,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot {
        val current = service.livePlayer
        // This is null when the service has no player, and in that case the previous
        // pendingTempCount is kept.
        val queueSnapshot = current?.queueSnapshot()
        return it.copy(
            isAudioPlaying = false,
            isAudioPaused = false,
            currentItemText = null,
            currentItemIndex = null,
            audioPositionMs = 0L,
            audioDurationMs = null,
            pendingTempCount = if (current != null && queueSnapshot != null) {
                queueSnapshot.pendingTempCount
            } else {
                it.pendingTempCount
            },
        )
    }
}
