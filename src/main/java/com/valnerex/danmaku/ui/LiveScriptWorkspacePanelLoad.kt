package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptVersionsPage
import com.valnerex.danmaku.api.scriptData
import java.util.concurrent.CancellationException

// Coroutine body started by Panel.load for the version at [index]; stale requests are ignored.
internal suspend fun LiveScriptWorkspace.Panel.loadVersions(
    workspace: LiveScriptWorkspace,
    index: Int,
    request: Int,
    restoreReadingPosition: Boolean,
) {
    try {
        // Pages hold 20 versions each; e.g. index 21 is on page 2.
        val targetPage = (index - 1) / 20 + 1
        val page: ScriptVersionsPage = scriptData(workspace.api.scriptVersions(workspace.currentShow().id, product.id, targetPage))
        // A newer request, a changed selection or a changed account makes this result stale.
        if (request != loadSequence || index != selected || !workspace.accountCurrent) return
        total = page.total
        data = page.items.firstOrNull { it.versionIndex == index }
        // If the selected version is missing but versions exist, reload from version 1 once.
        if (data == null && total > 0 && index != 1) {
            selected = 1
            load(restoreReadingPosition)
            return
        }
        workspace.taskError = null
    } catch (e: CancellationException) {
        // Rethrow so that cancellation is not reported as a read failure.
        throw e
    } catch (e: Exception) {
        workspace.taskError = "脚本读取失败，文字已保留，请刷新重试"
    } finally {
        // Only the latest request clears loading and redraws.
        if (request == loadSequence) {
            loading = false
            render()
            if (restoreReadingPosition) restorePosition()
        }
    }
}
