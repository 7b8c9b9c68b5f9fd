/*
 * Run as a no-argument function, it asks the user to confirm clearing one script version. On
 * confirm it dismisses the passed dialog, sends the clear request with that version's body, and
 * then reloads the activity.
 */
package com.valnerex.danmaku.ui

import androidx.appcompat.app.AlertDialog
import com.valnerex.danmaku.api.ScriptVersion
import com.valnerex.danmaku.api.scriptData
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class ClearVersionAction(
    private val activity: ScriptVersionsActivity,
    private val version: ScriptVersion,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        MaterialAlertDialogBuilder(activity)
            .setTitle("清除第 ${version.versionIndex} 版？")
            .setMessage("此版本的脚本和音频将清除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                dialog.dismiss()
                activity.operation {
                    // The request and the reload run inside activity.operation.
                    scriptData(activity.api.clearScriptVersion(activity.showId, activity.productId, version.versionIndex, activity.body(version)))
                    // This runs after the clear call, so the reload sees its result. Choosing
                    // cancel leaves the passed dialog open.
                    activity.load()
                }
            }
            .show()
    }
}
