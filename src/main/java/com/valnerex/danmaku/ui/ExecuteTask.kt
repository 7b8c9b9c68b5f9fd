/*
 * Runs a workspace task so that errors become a user-facing message, the busy flag is cleared and
 * the panels are redrawn.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.userFacingError
import java.util.concurrent.CancellationException

internal suspend fun LiveScriptWorkspace.executeTask(action: suspend () -> Unit, afterSuccess: (() -> Unit)? = null) {
    val succeeded = try {
        action()
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        taskError = error.userFacingError()
        message(taskError!!)
        false
    } finally {
        // Runs on success, failure and cancellation alike.
        busy = false
        renderPanels()
    }
    // Runs only after the finally block, so the panels are already redrawn.
    if (succeeded) afterSuccess?.invoke()
}
