/*
 * Snapshot transform that replaces showId, platform and roomUrl with each non-null given value; a
 * null keeps the current value, and other fields stay.
 */
package com.valnerex.danmaku.live

internal class ActivateRuntimeOverrides(
    private val showId: String?,
    private val platformCode: String?,
    private val roomUrl: String?,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(current: LiveControlSnapshot): LiveControlSnapshot = current.copy(
        showId = showId ?: current.showId,
        platform = platformCode ?: current.platform,
        roomUrl = roomUrl ?: current.roomUrl,
    )
}
