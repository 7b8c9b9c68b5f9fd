/*
 * Loads one page of script versions for the panel's product and lists them in a dialog, where
 * tapping an entry selects that version index. The previous and next buttons call panel.pickPage
 * for the adjacent page. The reported total is stored on the panel before the dialog is built.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.scriptData
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class PanelPickPageAction(
    private val workspace: LiveScriptWorkspace,
    private val panel: LiveScriptWorkspace.Panel,
    private val page: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val show = workspace.currentShow()
            val data = scriptData(workspace.api.scriptVersions(show.id, panel.product.id, page))
            panel.total = data.total
            // Each label shows the version index. It is tagged as kept history when inactive, or
            // as not generated when active with no script lines.
            val dialog = MaterialAlertDialogBuilder(workspace.activity).setTitle("选择脚本份数").setItems(
                Array(data.items.size) { item ->
                        val version = data.items[item]
                        "第 ${version.versionIndex} 份" + if (!version.active) " · 历史保留"
                            else if (version.scriptLines.isEmpty()) " · 未生成" else ""
                    }) { _, item ->
                    panel.select(data.items[item].versionIndex)
                }
                .setNegativeButton("关闭", null)
            if (page > 1) dialog.setNeutralButton("上一页") { _, _ -> panel.pickPage(page - 1) }
            // For page 2 with pageSize 20, the product is 40, so a total of 41 shows next and a
            // total of 40 does not. The product is computed in Long.
            if (page.toLong() * data.pageSize < data.total) dialog.setPositiveButton("下一页") { _, _ -> panel.pickPage(page + 1) }
            dialog.show()
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that it isn't reported as a read failure.
            throw cancellation
        } catch (_: Exception) {
            // Any other failure shows only this message, and no dialog opens.
            workspace.message("份数读取失败，请重试")
        }
    }
}
