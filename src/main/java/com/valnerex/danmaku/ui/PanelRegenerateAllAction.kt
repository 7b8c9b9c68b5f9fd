/*
 * After the user confirms, this action regenerates every script of the panel's product through
 * workspace.execute. It passes one lambda that starts script generation for that product, and a
 * second block that clears versions, marks the workspace changed and reloads the panel.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.scriptData

private class PanelRegenerateAllAction(
    private val workspace: LiveScriptWorkspace,
    private val panel: LiveScriptWorkspace.Panel,
) : () -> Unit {
    override fun invoke() {
        workspace.confirm(
            "重新生成全部脚本？",
            "将清除该商品全部 ${panel.product.effectiveScriptCount} 份脚本及音频，再重新生成。需要重新确认和生成音频。",
        ) {
            workspace.execute({
                workspace.startGeneration("script", listOf(panel.product.id))
            }) {
                // Each page's versions are filtered, so only active ones are cleared; every clear
                // response goes through scriptData.
                workspace.eachPage(panel.product) { versions ->
                    versions.filter { it.active }.forEach {
                        scriptData(workspace.api.clearScriptVersion(workspace.currentShow().id, panel.product.id, it.versionIndex, workspace.payload(it)))
                    }
                }
                workspace.changed()
                panel.load()
            }
        }
    }
}
