/*
 * Resumes the given batch for the current show, stores the returned batch, signals a change, and
 * then schedules polling so later progress is picked up.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.GenerationBatch
import com.valnerex.danmaku.api.scriptData

internal suspend fun resumeBatch(workspace: LiveScriptWorkspace, current: GenerationBatch) {
    workspace.batch = workspace.api.generationBatchAction(
        workspace.currentShow().id,
        current.id,
        "resume",
    ).scriptData<GenerationBatch>()
    workspace.changed()
    workspace.schedulePoll()
}
