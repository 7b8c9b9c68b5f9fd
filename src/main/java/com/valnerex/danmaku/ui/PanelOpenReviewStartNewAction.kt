/*
 * Holds a review draft store, a version index, a local version with its lines, and the current
 * version with its lines. When invoked, it passes them unchanged to the panel's startNewReview.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptVersion

private class PanelOpenReviewStartNewAction(
    private val store: ScriptReviewDraftStore,
    private val workspace: LiveScriptWorkspace,
    private val panel: LiveScriptWorkspace.Panel,
    private val index: Int,
    private val local: Pair<ScriptVersion, List<String>>,
    private val current: ScriptVersion,
    private val lines: List<String>,
) : () -> Unit {
    override fun invoke() {
        panel.startNewReview(store, index, local, current, lines)
    }
}
