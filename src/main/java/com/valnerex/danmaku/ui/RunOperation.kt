/*
 * Runs an action, then sets RESULT_OK and reloads; other failures show a message, and busy is
 * always cleared.
 */
package com.valnerex.danmaku.ui

import android.app.Activity
import java.util.concurrent.CancellationException

private suspend fun ScriptVersionsActivity.runOperation(action: suspend () -> Unit) {
    try {
        action()
        setResult(Activity.RESULT_OK)
        load()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        status.text = error.message ?: "操作失败，请重试"
    } finally {
        busy = false
    }
}
