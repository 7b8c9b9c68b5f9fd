/*
 * Renames a voice on the server and, on success, sets the hint and reloads the whole list; a
 * failure response or exception only sets the hint.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.UpdateVoiceRequest
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError

/** Sends the voice rename request and reloads voices after a successful update. */
internal suspend fun VoicesTabFragment.renameVoiceRequest(voice: VoiceCharacter, name: String) {
    try {
        val resp = ApiClient.get().updateVoice(voice.id, UpdateVoiceRequest(name))
        // Any non-null payload counts as success.
        if (resp.dataOrNull() != null) {
            tvHint.text = "已重命名"
            // The list is fetched again instead of being edited in place, so it shows the server's
            // data.
            loadVoices()
        } else tvHint.text = "重命名失败: ${resp.apiErrorMessage()}"
    } catch (e: Exception) {
        tvHint.text = e.userFacingError()
    }
}
