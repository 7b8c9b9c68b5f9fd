/*
 * Loads a show's audio and renders it only if the activity still has the same show id and audio
 * config revision that were captured when the task was built. If rendering returns true, another
 * audio poll is scheduled. A failed request that is still current clears the cached audio, updates
 * the action state and shows a hint. Cancellation is passed on unchanged.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import java.util.concurrent.CancellationException

internal class RefreshAudioTask(
    private val id: String,
    private val revision: Int,
    private val activity: ShowConsoleActivity
) {
    suspend operator fun invoke() {
        try {
            val response = ApiClient.get().liveShowAudio(id)
            // A response with no data becomes an exception that carries the API error message, so
            // it goes down the failure path below.
            val audio = response.dataOrNull()
                ?: error(response.apiErrorMessage())
            // Ignore results that arrive after the show or audio config changed
            if (revision == activity.audioConfigRevision && id == activity.showId) {
                if (activity.renderAudio(audio)) {
                    activity.scheduleAudioPoll()
                }
            }
        } catch (e: CancellationException) {
            // This is rethrown before the general catch so that cancelling the coroutine is not
            // shown to the user as a failed load.
            throw e
        } catch (e: Exception) {
            // This is the same check as on success, so a failed outdated request cannot wipe the
            // audio state of the current show.
            if (revision == activity.audioConfigRevision && id == activity.showId) {
                activity.lastAudio = null
                activity.updateActionState()
                activity.showHint("音频任务读取失败，请刷新：${e.userFacingError()}")
            }
        }
    }
}
