/*
 * Asks the API to cancel the given batch for the current show, then replaces workspace.batch with
 * the batch the API returns and signals a change.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.GenerationBatch
import com.valnerex.danmaku.api.scriptData

internal suspend fun cancelBatch(workspace: LiveScriptWorkspace, current: GenerationBatch) {
    workspace.batch = workspace.api.generationBatchAction(
        workspace.currentShow().id,
        current.id,
        "cancel",
    ).scriptData<GenerationBatch>()
    workspace.changed()
}
