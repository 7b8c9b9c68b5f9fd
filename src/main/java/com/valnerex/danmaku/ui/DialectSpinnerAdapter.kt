/*
 * Spinner adapter that disables dialect rows which the options list marks as unsupported.
 */
package com.valnerex.danmaku.ui

import android.widget.ArrayAdapter

internal class DialectSpinnerAdapter(
    activity: ShowConsoleActivity,
    private val options: List<DialectChoice>,
    items: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
    /**
     * Assumes options and items share the same order and length.
     */
    override fun isEnabled(position: Int): Boolean = options[position].supported
}
