package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptVersionAudio

private class PanelPlayAction(
    private val panel: LiveScriptWorkspace.Panel,
    private val index: Int,
    private val workspace: LiveScriptWorkspace,
) : () -> Unit {
    /**
     * Passes the second value of the audio button pair at this index to workspace.preview. An
     * index with no entry does nothing and returns Unit.
     */
    override fun invoke() = panel.audioButtons.getOrNull(index)?.second?.let(workspace::preview) ?: Unit
}
