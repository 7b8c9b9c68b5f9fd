/*
 * Deletes a voice on the server; on success it stops that voice's preview if it is playing, drops
 * it from the local list and redraws, and on any failure it only sets the hint text.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError

/** Sends the voice deletion request and updates the list after success. */
internal suspend fun VoicesTabFragment.deleteVoiceRequest(voice: VoiceCharacter) {
    try {
        val resp = ApiClient.get().deleteVoice(voice.id)
        val result = resp.dataOrNull()
        // A missing payload counts as failure, the same as ok being false.
        if (result?.ok == true) {
            // Only the player for the deleted voice is released, so a preview of another voice
            // keeps playing.
            if (previewingVoiceId == voice.id) { previewPlayer?.release(); previewPlayer = null; previewingVoiceId = null }
            voices = voices.filterNot { it.id == voice.id }
            previewTracker.markDeleted(voice.id)
            renderList()
            tvHint.text = "已删除"
        } else {
            tvHint.text = "删除失败: ${resp.apiErrorMessage()}"
        }
    } catch (e: Exception) {
        tvHint.text = e.userFacingError()
    }
}
