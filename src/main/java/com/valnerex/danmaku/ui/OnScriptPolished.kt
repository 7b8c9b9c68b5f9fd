/*
 * Handles a polished script by dropping the product's local draft, applying the returned show,
 * then prompting confirmation.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct

internal suspend fun ShowConsoleActivity.onScriptPolished(dto: LiveShowDto, item: LiveShowProduct) {
    clearScriptDraft(item.id)
    applyShow(dto)
    showHint("脚本已润色，请确认后生成音频")
}
