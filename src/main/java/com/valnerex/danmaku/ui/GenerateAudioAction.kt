/*
 * Wraps activity.generateAudio as a no-argument function for callbacks.
 */
package com.valnerex.danmaku.ui

internal class GenerateAudioAction(private val activity: ShowConsoleActivity) : () -> Unit {
    override fun invoke() {
        activity.generateAudio()
    }
}
