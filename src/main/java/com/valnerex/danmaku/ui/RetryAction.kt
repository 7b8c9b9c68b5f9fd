/*
 * Retry handler that reloads the panel it was built with.
 */
package com.valnerex.danmaku.ui

class RetryAction(private val panel: LiveScriptWorkspace.Panel) : () -> Unit {
    override fun invoke() {
        panel.load()
    }
}
