/*
 * Saves the panel's selected version inside workspace.execute, then reports the change and reloads
 * the panel. If saveOne throws, changed and load are skipped.
 */
package com.valnerex.danmaku.ui

private class PanelRenderSaveAction(
    private val workspace: LiveScriptWorkspace,
    private val panel: LiveScriptWorkspace.Panel,
) : () -> Unit {
    override fun invoke() {
        workspace.execute {
            val index = panel.selected
            panel.saveOne(index)
            workspace.changed()
            panel.load()
        }
    }
}
