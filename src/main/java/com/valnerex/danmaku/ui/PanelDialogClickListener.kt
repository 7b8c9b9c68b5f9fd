/*
 * Adapts a view click into a single call to the panel's handleDialogClick. It forwards the dialog,
 * edit text, version, line list, indexes and clicked view captured at construction, and holds no
 * logic of its own.
 */
package com.valnerex.danmaku.ui

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.valnerex.danmaku.api.ScriptVersion

private class PanelDialogClickListener(
    private val dialog: AlertDialog,
    private val position: Int,
    private val text: EditText,
    private val workspace: LiveScriptWorkspace,
    private val index: Int,
    private val panel: LiveScriptWorkspace.Panel,
    private val version: ScriptVersion,
    private val list: MutableList<String>,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The panel is both the receiver and the panel argument, so both refer to the same object.
        panel.handleDialogClick(
            list = list,
            version = version,
            panel = panel,
            index = index,
            workspace = workspace,
            dialog = dialog,
            text = text,
            position = position,
            view = view,
        )
    }
}
