/*
 * Finishes the given ShowConsoleActivity when invoked as a no-argument callback.
 */
package com.valnerex.danmaku.ui

internal class BackPressedFinishAction(
    private val activity: ShowConsoleActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
