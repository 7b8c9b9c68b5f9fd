package com.valnerex.danmaku.live

/**
 * The player is read when the update runs. With no player or snapshot, the previous
 * pendingTempCount is kept.
 */
private class EnsurePlayerPendingUpdate(
    private val runtimeService: LiveRuntimeService,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot {
        return it.copy(
            playing = false,
            paused = false,
            currentItemId = null,
            lastPlaybackError = null,
            currentPositionMs = 0L,
            currentTempItemId = null,
            pendingTempCount = runtimeService.livePlayer?.queueSnapshot()?.pendingTempCount
                ?: it.pendingTempCount,
        )
    }
}
