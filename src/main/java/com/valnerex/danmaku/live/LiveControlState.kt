/*
 * Keeps one live control snapshot in a StateFlow that observers collect and callers read or
 * replace. Stage changes pass through LiveStageMachine; any resulting stage other than LIVE clears
 * the session fields, and reset restores the default snapshot.
 */
package com.valnerex.danmaku.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LiveControlState {
    private val _flow = MutableStateFlow(LiveControlSnapshot())
    val flow: StateFlow<LiveControlSnapshot> = _flow

    fun snapshot(): LiveControlSnapshot = _flow.value

    /**
     * The patch gets the current snapshot and its result replaces it whole, with no stage check.
     */
    fun update(patch: (LiveControlSnapshot) -> LiveControlSnapshot) {
        _flow.value = patch(_flow.value)
    }

    fun transition(
        event: LiveEvent,
        patch: (LiveControlSnapshot) -> LiveControlSnapshot = { it }
    ): Boolean {
        val current = _flow.value
        // A null from the stage machine means the event is not allowed in the current stage, so
        // nothing changes and false is returned.
        val nextStage = LiveStageMachine.transition(current.stage, event) ?: return false
        val next = patch(current.copy(stage = nextStage))
        // Patch output on session fields survives only in LIVE.
        _flow.value = if (nextStage == LiveStage.LIVE) {
            next
        } else {
            // Outside LIVE the session fields go back to their idle values.
            next.copy(
                localGreetCaptureEnabled = false,
                mobileInteractionCaptureEnabled = false,
                isAudioPlaying = false,
                isAudioPaused = false,
                stopPending = false,
                currentItemText = null,
                currentShowProductId = null,
                currentProductId = null,
                currentGoodsIndex = null,
                currentPlayId = null,
                productContextStartedAt = null,
                currentItemIndex = null,
                audioPositionMs = 0L,
                audioDurationMs = null,
                pendingTempCount = 0,
                playbackSpeed = 1f,
            )
        }
        return true
    }

    fun setAudioPlaying(value: Boolean) {
        _flow.value = _flow.value.copy(isAudioPlaying = value)
    }

    fun reset() {
        _flow.value = LiveControlSnapshot()
    }
}
