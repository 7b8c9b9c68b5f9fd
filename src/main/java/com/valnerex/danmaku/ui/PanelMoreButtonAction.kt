/*
 * Wraps the panel's more() call as a no-argument function object.
 */
package com.valnerex.danmaku.ui

private class PanelMoreButtonAction(private val panel: LiveScriptWorkspace.Panel) : () -> Unit {
    override fun invoke() = panel.more()
}
