/*
 * Cancels the activity's roomResolutionJob when invoked, and does nothing while no job is set.
 */
package com.valnerex.danmaku.ui

internal class CancelRoomResolution(
    private val activity: ShowConsoleActivity
) : () -> Unit {
    override fun invoke() {
        activity.roomResolutionJob?.cancel()
    }
}
