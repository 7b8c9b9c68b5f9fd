/*
 * Applies the reviewed show, then refreshes its audio right away.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto

internal suspend fun ShowConsoleActivity.applyReviewedShow(show: LiveShowDto) {
    applyShow(show)
    // 审核完成后立刻刷新音频。
    refreshAudio()
}
