/*
 * Sets showId, platform and roomUrl from any non-null argument; a null argument keeps the current
 * value, so attaching never clears these fields.
 */
package com.valnerex.danmaku.live

internal class StartAttachSnapshotUpdate(
    private val showId: String?,
    private val platformCode: String?,
    private val roomUrl: String?
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(state: LiveControlSnapshot) =
        state.copy(
            showId = showId ?: state.showId,
            platform = platformCode ?: state.platform,
            roomUrl = roomUrl ?: state.roomUrl
        )
}
