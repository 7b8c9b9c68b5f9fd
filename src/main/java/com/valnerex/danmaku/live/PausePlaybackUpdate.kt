/*
 * Replaces only the message, so isAudioPlaying and isAudioPaused stay as they were.
 */
package com.valnerex.danmaku.live

internal object PausePlaybackUpdate : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                message = "播放已暂停（直播运行和队列仍在继续）",
            )
}
