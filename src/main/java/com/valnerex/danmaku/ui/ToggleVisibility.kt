/*
 * Flips a TextView between GONE and VISIBLE on each call; an INVISIBLE view also becomes GONE.
 */
package com.valnerex.danmaku.ui

import android.view.View
import android.widget.TextView

private class ToggleVisibility(private val view: TextView) : () -> Unit {
    override fun invoke() {
        view.visibility = if (view.visibility == View.GONE) View.VISIBLE else View.GONE
    }
}
