package com.valnerex.danmaku.live

internal class EnsurePlayerPendingUpdate(
    private val service: LiveRuntimeService,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Clears the current item while the next one is pending.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot {
        val current = service.livePlayer
        val queueSnapshot = current?.queueSnapshot()
        return it.copy(
            isPlaying = false,
            isPaused = false,
            songText = null,
            currentIndex = null,
            progressMs = 0L,
            durationMs = null,
            pendingTempCount = if (current != null && queueSnapshot != null) {
                queueSnapshot.pendingTempCount
            } else {
                it.pendingTempCount
            },
        )
    }
}
