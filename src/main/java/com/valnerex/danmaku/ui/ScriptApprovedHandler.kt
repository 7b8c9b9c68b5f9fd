/*
 * After a script is approved, this discards the product's local draft, applies the updated show
 * and shows a confirmation hint.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct

internal class ScriptApprovedHandler(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct
) : suspend (LiveShowDto) -> Unit {
    override suspend fun invoke(result: LiveShowDto) {
        activity.clearScriptDraft(item.id)
        activity.applyShow(result)
        activity.showHint("脚本已确认")
    }
}
