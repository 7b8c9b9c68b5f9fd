/*
 * Applies a freshly fetched show after a script refresh and, if the product remains, shows its
 * server script lines in a dialog, leaving local text untouched.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class ScriptRefreshApply(
    private val activity: ShowConsoleActivity,
    private val productId: String
) : suspend (LiveShowDto) -> Unit {
    override suspend fun invoke(latest: LiveShowDto) {
        val product = latest.products.find { it.id == productId }
        // The draft version is recorded only when the server supplies updatedAt.
        product?.updatedAt?.let { activity.draftScriptVersions[productId] = it }
        activity.applyShow(latest)
        if (product == null) {
            activity.showHint("该商品已被移除，本地文字仍保留，请复制后另行处理")
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("最新服务端脚本")
            .setMessage(product.scriptLines.joinToString("\n\n"))
            .setPositiveButton("继续编辑本地文字", null)
            .show()
    }
}
