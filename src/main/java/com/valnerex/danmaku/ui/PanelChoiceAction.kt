/*
 * Picks the page holding the selected version, at twenty per page; version 21 gives (21 - 1) / 20
 * + 1 = page 2.
 */
package com.valnerex.danmaku.ui

private class PanelChoiceAction(private val outer: LiveScriptWorkspace.Panel) : () -> Unit {
    override fun invoke() = outer.pickPage((outer.selected - 1) / 20 + 1)
}
