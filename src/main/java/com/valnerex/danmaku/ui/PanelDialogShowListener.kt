/*
 * Forwards a dialog's show event to the panel's handleDialogShow. It passes the state captured
 * when the listener was built, plus the DialogInterface the event reports, and does no work beyond
 * that forward.
 */
package com.valnerex.danmaku.ui

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.valnerex.danmaku.api.ScriptVersion

private class PanelDialogShowListener(
    private val position: Int,
    private val text: EditText,
    private val workspace: LiveScriptWorkspace,
    private val index: Int,
    private val panel: LiveScriptWorkspace.Panel,
    private val version: ScriptVersion,
    private val list: MutableList<String>,
    private val dialog: AlertDialog,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        // The captured AlertDialog and the reported di are passed separately; nothing here checks
        // whether they are the same object.
        panel.handleDialogShow(
            dialog = dialog,
            list = list,
            version = version,
            panel = panel,
            index = index,
            workspace = workspace,
            text = text,
            position = position,
            di = di,
        )
    }
}
