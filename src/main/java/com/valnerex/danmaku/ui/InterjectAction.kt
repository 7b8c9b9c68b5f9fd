/*
 * Sends the typed interjection for the target pair from a dialog, with the controls disabled while
 * it runs. A failed or cancelled status shows its message on the input; otherwise the draft is
 * cleared and the dialog is closed with a hint.
 */
package com.valnerex.danmaku.ui

import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.valnerex.danmaku.api.userFacingError

import java.util.concurrent.CancellationException

internal suspend fun ShowConsoleActivity.interjectAction(
    button: Button,
    input: EditText,
    target: Pair<String, String>,
    text: String,
    current: () -> Boolean,
    dialog: AlertDialog,
) {
    button.isEnabled = false
    button.text = "发送中…"; input.isEnabled = false
    try {
        val submission = interjectionSubmission.submit(target.first, target.second, text, current)
        // Stops here once current() is false, leaving control reset to the finally block.
        if (!current()) return
        val resultMessage = interjectionSubmissionMessage(submission.status, submission.error)
        if (submission.status == "failed" || submission.status == "cancelled") {
            input.error = resultMessage
        } else {
            interjectionDraft = ""
            if (dialog.isShowing) { showHint(resultMessage); dialog.dismiss() }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (current() && dialog.isShowing) {
            input.error = error.userFacingError("插话失败，请重试")
        }
    } finally {
        input.isEnabled = true; button.isEnabled = true; button.text = "发送"
        // Closes a dialog whose target became stale while the request ran.
        if (!current() && dialog.isShowing) dialog.dismiss()
    }
}
