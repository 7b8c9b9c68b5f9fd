/*
 * Runs two refreshes in order: show and audio state first, then the script workspace.
 */
package com.valnerex.danmaku.ui

internal class OnCreateRefreshWorkspace(
    private val activity: ShowConsoleActivity
) {
    suspend operator fun invoke() {
        activity.refreshShowAndAudioNow()
        activity.scriptWorkspace.refresh()
    }
}
