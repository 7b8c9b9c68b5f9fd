/*
 * Handles a successful product removal: it drops that product's script draft, applies the returned
 * show, then shows a confirmation hint.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct

internal class RemoveProductApplied(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct
) {
    suspend operator fun invoke(show: LiveShowDto) {
        activity.clearScriptDraft(item.id)
        activity.applyShow(show)
        activity.showHint("已移除")
    }
}
