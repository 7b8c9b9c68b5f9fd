/*
 * Removes the draft at the given index, saves the remaining drafts, then redraws the panel.
 */
package com.valnerex.danmaku.ui

private class PanelRemoveDraftAction(
    private val panel: LiveScriptWorkspace.Panel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        panel.drafts.remove(index)
        panel.persistDrafts()
        panel.render()
    }
}
