/*
 * Snapshot transform that fills the control state after a runtime starts, from a play plan, a
 * queue snapshot and the player. Platform and room URL fall back to the current values when null,
 * while showId and runtimeId are set even when null. Playback progress fields are reset, so the
 * snapshot shows the runtime as running but not yet playing.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.PlayPlan
import com.valnerex.danmaku.player.LivePlayer
import com.valnerex.danmaku.player.PlaybackQueueSnapshot

internal class ActivateRuntimeSummary(
    private val platformCode: String?,
    private val roomUrl: String?,
    private val playable: Boolean,
    private val plan: PlayPlan,
    private val queueSnapshot: PlaybackQueueSnapshot,
    private val player: LivePlayer,
    private val showId: String?,
    private val runtimeId: String?,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot {
        // productCount counts the distinct non-null productIds in the main playlist: items with
        // products A, A and B plus one item without meta give 2.
        return it.copy(
            platform = platformCode ?: it.platform,
            roomUrl = roomUrl ?: it.roomUrl,
            showId = showId,
            runtimeId = runtimeId,
            message = if (playable) {
                "直播运行中 · 主话术 ${plan.mainPlaylist.size}"
            } else {
                "直播运行中 · 播放计划暂无已就绪音频"
            },
            playableCount = queueSnapshot.mainCount,
            productCount = plan.mainPlaylist.mapNotNull { item -> item.meta?.productId }.distinct().size,
            localGreetCaptureEnabled = plan.localGreetCaptureEnabled,
            mobileInteractionCaptureEnabled = plan.mobileInteractionCaptureEnabled,
            isAudioPlaying = false,
            isAudioPaused = false,
            currentItemText = null,
            currentProductId = null,
            currentItemTotal = queueSnapshot.mainCount,
            audioPositionMs = 0L,
            pendingTempCount = 0,
            playbackSpeed = player.currentPlaybackSpeed,
        )
    }
}
