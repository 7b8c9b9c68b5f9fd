/*
 * Callback that starts script generation for just the one captured product.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct

private class GenerateScriptsCallback(
    private val workspace: LiveScriptWorkspace,
    private val product: LiveShowProduct,
) : () -> Unit {
    override fun invoke() {
        workspace.startGeneration("script", listOf(product.id))
    }
}
