/*
 * Replaces only playbackSpeed with the given value; every other snapshot field is kept.
 */
package com.valnerex.danmaku.live

internal class SetPlaybackSpeedUpdate(
    private val applied: Float
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(state: LiveControlSnapshot) =
        state.copy(playbackSpeed = applied)
}
