/*
 * Run as the edit button's action, this opens a locally stored review draft for one script version
 * in the review screen. If a draft for that version already exists, it offers to resume it and
 * never overwrites it. Otherwise it saves the edit box's lines as a new draft and opens that. Any
 * failure while reading or writing the draft store is shown on the edit box.
 */
package com.valnerex.danmaku.ui

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.valnerex.danmaku.api.ScriptVersion
import com.valnerex.danmaku.auth.TokenManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class EditDraftAction(
    private val activity: ScriptVersionsActivity,
    private val version: ScriptVersion,
    private val input: EditText,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        // With no user id, nothing happens, because the draft store is opened per user.
        val userId = TokenManager(activity).getUserId() ?: return
        val draftStore = ScriptReviewDraftStore(activity, userId)
        try {
            val existing = draftStore.read(activity.showId, activity.productId, version.versionIndex)
            if (existing != null) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle("已有未应用的修改稿")
                    .setMessage("继续保留的修改稿，当前编辑框内容不会覆盖它。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("继续修改稿") { _, _ ->
                        openDraft(
                            dialog = dialog,
                            activity = activity,
                            version = version
                        )
                    }
                    .show()
                // The edit box content is discarded here, whether the user resumes the draft or
                // cancels.
                return
            }
            val nextLines = activity.lines(input.text.toString())
            // original keeps the version's server lines, while entryLines and lines both start
            // from the edited text. The revision is stored as a string.
            draftStore.write(
                ScriptReviewDraft(
                    showId = activity.showId,
                    productId = activity.productId,
                    title = "第 ${version.versionIndex} 份",
                    original = version.scriptLines,
                    entryLines = nextLines,
                    lines = nextLines,
                    version = version.revision.toString(),
                    versionIndex = version.versionIndex
                )
            )
            openDraft(
                dialog = dialog,
                activity = activity,
                version = version
            )
        } catch (error: Exception) {
            input.error = "无法打开修改稿：${error.message}"
        }
    }

    private fun openDraft(
        dialog: AlertDialog,
        activity: ScriptVersionsActivity,
        version: ScriptVersion
    ) {
        // Both the resume path and the new-draft path close the edit dialog before opening the
        // review screen, which receives the version index as an extra.
        dialog.dismiss()
        activity.startActivity(
            ScriptReviewActivity.openIntent(activity, activity.showId, activity.productId)
                .putExtra("review_version_index", version.versionIndex)
        )
    }
}
