/*
 * Starts saving edited product material through the activity's shared request launcher. It pairs
 * the update call with the success handler.
 */
package com.valnerex.danmaku.ui

import androidx.appcompat.app.AlertDialog

import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.UpdateLiveShowProductRequest

internal class ProductMaterialSubmit(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct,
    private val body: UpdateLiveShowProductRequest,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        // Only ProductMaterialSaved dismisses the dialog, so after a failure it stays open with
        // the user's input.
        activity.launchShowRequest(
            pendingMessage = "正在保存商品素材...",
            failureMessage = "保存失败，输入已保留",
            call = ProductMaterialUpdateCall(activity, item, body),
            onSuccess = ProductMaterialSaved(activity, item, dialog)
        )
    }
}
