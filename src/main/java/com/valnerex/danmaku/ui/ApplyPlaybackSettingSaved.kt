/*
 * Applies the saved show state, then tells the user interaction settings were saved.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto

internal suspend fun ShowConsoleActivity.applyPlaybackSettingSaved(show: LiveShowDto) {
    applyShow(show)
    showHint("互动设置已保存")
}
