/*
 * Handler that forwards each invocation to the panel's taskAction.
 */
package com.valnerex.danmaku.ui

class TaskActionRunner(private val panel: LiveScriptWorkspace.Panel) : () -> Unit {
    override fun invoke() {
        panel.taskAction()
    }
}
