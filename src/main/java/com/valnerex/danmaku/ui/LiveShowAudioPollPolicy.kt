/*
 * Decides from job counts whether audio work is pending, and detects a running-to-idle change
 * between two polls.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudio

object LiveShowAudioPollPolicy {
    fun isRunning(audio: LiveShowAudio): Boolean = audio.queuedJobs > 0 || audio.runningJobs > 0

    fun shouldRefreshShow(previousRunning: Boolean, audio: LiveShowAudio): Boolean =
        previousRunning && !isRunning(audio)
}
