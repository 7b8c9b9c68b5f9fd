/*
 * Holds an immutable picture of live-control state: stage, show and runtime ids, capture flags,
 * audio playback and the current item. Its derived members turn that state into a running flag and
 * a per-show playback label.
 */
package com.valnerex.danmaku.live

data class LiveControlSnapshot(
    val stage: LiveStage = LiveStage.IDLE,
    val message: String = "",
    val progressPercent: Int? = null,
    val showId: String? = null,
    val runtimeId: String? = null,
    val platform: String? = null,
    val roomUrl: String? = null,
    val playableCount: Int? = null,
    val productCount: Int? = null,
    val localGreetCaptureEnabled: Boolean = false,
    val mobileInteractionCaptureEnabled: Boolean = false,
    val captureStatus: String = "",
    val isAudioPlaying: Boolean = false,
    val isAudioPaused: Boolean = false,
    val stopPending: Boolean = false,
    val currentItemText: String? = null,
    val currentShowProductId: String? = null,
    val currentProductId: String? = null,
    val currentGoodsIndex: Int? = null,
    val currentPlayId: String? = null,
    val productContextStartedAt: String? = null,
    val currentItemIndex: Int? = null,
    val currentItemTotal: Int? = null,
    val audioPositionMs: Long = 0L,
    val audioDurationMs: Long? = null,
    val pendingTempCount: Int = 0,
    val playbackSpeed: Float = 1f,
) {
    val isRunning: Boolean
        get() = stage == LiveStage.LIVE

    fun isPlayingShow(showId: String): Boolean =
        isAudioPlaying && this.showId == showId

    /**
     * The checks run top to bottom, so stopPending outranks paused and paused outranks playing;
     * for example, the same show, paused while LIVE, yields 本机已暂停.
     */
    fun playbackLabel(showId: String, runtimeId: String?): String = when {
        this.showId == showId && stopPending -> "待结束"
        this.showId == showId && isAudioPaused -> "本机已暂停"
        isPlayingShow(showId) -> "本机播放中"
        this.showId == showId && isRunning -> "本机已连接"
        // This branch tests the caller's runtimeId argument, not this snapshot's field.
        !runtimeId.isNullOrBlank() -> "可恢复"
        else -> "未播放"
    }
}
