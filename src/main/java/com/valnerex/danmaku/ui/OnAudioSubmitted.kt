/*
 * Shows the submitted segment count, polls audio progress only when renderAudio returns true, then
 * refreshes show and audio.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudio

internal suspend fun ShowConsoleActivity.onAudioSubmitted(audio: LiveShowAudio, totalSegments: Int) {
    showHint("音频生成已提交（$totalSegments 段），就绪后可直接点播放试听")
    tvAudioProgress.text = "音频生成已提交（$totalSegments 段），正在查询进度"
    if (renderAudio(audio)) scheduleAudioPoll()
    refreshShowAndAudioNow()
}
