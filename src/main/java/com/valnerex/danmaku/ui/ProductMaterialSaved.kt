/*
 * Success callback for a product material save: it drops the product's script draft, stops and
 * forgets preview audio, applies the returned show, reloads audio, and only then closes the editor
 * dialog.
 */
package com.valnerex.danmaku.ui

import androidx.appcompat.app.AlertDialog

import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct

internal class ProductMaterialSaved(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct,
    private val dialog: AlertDialog
) : suspend (LiveShowDto) -> Unit {
    override suspend fun invoke(result: LiveShowDto) {
        activity.clearScriptDraft(item.id)
        activity.stopAudioPreview(false)
        activity.lastAudio = null
        activity.applyShow(result)
        activity.refreshAudio()
        dialog.dismiss()
    }
}
