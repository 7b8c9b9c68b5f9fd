/*
 * Deletes the line at index from a segment and stores the result as a draft for target. If the
 * result equals the original lines, the draft is dropped instead.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptVersion
import com.valnerex.danmaku.api.userFacingError

class SegmentMenuAction(
    private val lines: List<String>,
    private val workspace: LiveScriptWorkspace,
    private val original: ScriptVersion,
    private val panel: LiveScriptWorkspace.Panel,
    private val target: Int,
    private val index: Int,
) : () -> Unit {
    override fun invoke() =
        lines.filterIndexed { i, _ -> i != index }.run {
            // A non-null validation result goes to workspace.message, and the save path after ?:
            // runs only when validation returns null.
            ScriptReviewPolicy.validation(this)?.let(workspace::message) ?: try {
                // An edit that restores the original lines leaves nothing to keep, so any existing
                // draft is removed.
                if (this == original.scriptLines) {
                    panel.drafts.remove(target)
                } else {
                    panel.drafts[target] = original to this
                }
                panel.persistDrafts()
                workspace.stopPreview()
                panel.render()
            } catch (e: Exception) {
                workspace.message(e.userFacingError())
            }
        }
}
