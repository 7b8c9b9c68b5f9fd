/*
 * Callback that starts audio generation with no product list.
 */
package com.valnerex.danmaku.ui

private class GenerateAudioCallback(
    private val workspace: LiveScriptWorkspace,
) : () -> Unit {
    override fun invoke() {
        workspace.startGeneration("audio", null)
    }
}
