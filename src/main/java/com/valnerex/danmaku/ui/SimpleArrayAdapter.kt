/*
 * An ArrayAdapter over a copy of the rows; update swaps the rows field, refills the adapter's own
 * list and notifies listeners, keeping both in step.
 */
package com.valnerex.danmaku.ui

import android.content.Context
import android.widget.ArrayAdapter

abstract class SimpleArrayAdapter<T>(
    context: Context,
    layoutResId: Int,
    rows: List<T>,
) : ArrayAdapter<T>(context, layoutResId, rows.toMutableList()) {
    protected var rows = rows

    fun update(newRows: List<T>) {
        this.rows = newRows
        clear()
        addAll(newRows)
        notifyDataSetChanged()
    }
}
