/*
 * Click handler that passes approveAndReload for its product to workspace.execute, which runs the
 * suspending block.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct

class ApproveAction(
    private val workspace: LiveScriptWorkspace,
    private val product: LiveShowProduct,
) : () -> Unit {
    override fun invoke() {
        workspace.execute { approveAndReload(workspace, product) }
    }
}
