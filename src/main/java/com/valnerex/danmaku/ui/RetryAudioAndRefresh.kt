/*
 * Announces a submitted audio retry with its segment count, renders the audio, and schedules
 * polling only if rendering returns true.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudio

internal suspend fun ShowConsoleActivity.retryAudioAndRefresh(
    audio: LiveShowAudio,
    quantity: Int,
) {
    showHint("音频重试已提交（" + quantity + " 段），就绪后可直接点播放试听")
    if (renderAudio(audio)) {
        scheduleAudioPoll()
    }
    // Runs whether or not polling was scheduled.
    refreshShowAndAudioNow()
}
