/*
 * Cancels the workspace's current batch and does nothing when workspace.batch is null.
 */
package com.valnerex.danmaku.ui

class CancelBatchAction(private val workspace: LiveScriptWorkspace) : () -> Unit {
    override fun invoke() {
        workspace.batch?.let { current -> workspace.execute { cancelBatch(workspace, current) } }
    }
}
