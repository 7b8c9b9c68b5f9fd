package com.valnerex.danmaku.ui

import androidx.appcompat.app.AlertDialog

/** Creates an action that dismisses the given dialog. */
internal fun dismissDialogAction(dialog: AlertDialog): () -> Unit = {
    dialog.dismiss()
}
