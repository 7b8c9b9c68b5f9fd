/*
 * Steps the panel forward by passing selected + 1 to select, with no range check in this callback.
 */
package com.valnerex.danmaku.ui

private class PanelNextAction(private val panel: LiveScriptWorkspace.Panel) : () -> Unit {
    override fun invoke() = panel.select(panel.selected + 1)
}
