/*
 * Collects live playback snapshots, rendering status and action state for the loaded show, and
 * refreshes the show when its own runtime reports a stop.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.live.LiveControlSnapshot
import com.valnerex.danmaku.live.LiveStage

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val activity: ShowConsoleActivity
) : FlowCollector<LiveControlSnapshot> {
    override suspend fun emit(value: LiveControlSnapshot) {
        // currentShow is lateinit; ignore snapshots until a show has been loaded
        try {
            activity.currentShow
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        activity.renderPlaybackStatus(value)
        activity.updateActionState()
        // A stop from another show or runtime, a blank runtime id, or an in-flight refresh is
        // ignored.
        if (value.stage == LiveStage.STOPPED &&
            value.showId == activity.currentShow.id &&
            value.runtimeId == activity.currentShow.runtimeId &&
            !activity.currentShow.runtimeId.isNullOrBlank() &&
            !activity.runtimeStopRefreshInFlight
        ) {
            activity.refreshShowAfterRuntimeStop()
        }
    }
}
