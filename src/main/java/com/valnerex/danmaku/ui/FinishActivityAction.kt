/*
 * Finishes the given activity when invoked, the same as BackPressedFinishAction.
 */
package com.valnerex.danmaku.ui

internal class FinishActivityAction(private val activity: ShowConsoleActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
