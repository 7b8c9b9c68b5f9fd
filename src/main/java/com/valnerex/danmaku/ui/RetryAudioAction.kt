/*
 * Wraps activity.retryAudio as a no-argument function for callbacks.
 */
package com.valnerex.danmaku.ui

internal class RetryAudioAction(private val activity: ShowConsoleActivity) : () -> Unit {
    override fun invoke() {
        activity.retryAudio()
    }
}
