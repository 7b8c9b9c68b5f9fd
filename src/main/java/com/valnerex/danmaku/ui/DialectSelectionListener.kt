/*
 * Turns a dialect spinner pick for either the host or the assistant voice into a pending dialect
 * on the activity, then refreshes the save button label.
 */
package com.valnerex.danmaku.ui

import android.view.View
import android.widget.AdapterView

internal class DialectSelectionListener(
    private val options: List<DialectChoice>,
    private val assistant: Boolean,
    private val activity: ShowConsoleActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val option = options[position]
        val current = if (assistant) activity.selectedAssistantDialect else activity.selectedDialect
        // Nothing is staged for unsupported entries, for picking the dialect already active, or
        // when normal config editing is not allowed.
        if (!option.supported || option.code == current || !activity.currentActions().editNormalConfig) return
        if (assistant) activity.pendingAssistantDialect = option.code else activity.pendingDialect = option.code
        activity.renderConfigSaveLabel()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
