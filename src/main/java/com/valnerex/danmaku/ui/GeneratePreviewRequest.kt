/*
 * Asks the server to generate preview audio for a voice and, when a demo URL comes back, lets the
 * preview tracker accept it before swapping the card into the list. Every path, including the
 * early return and failures, ends in the finally block, which reports the outcome to the tracker
 * and redraws the list.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import java.util.concurrent.CancellationException

/** Generates preview audio, publishes the updated voice card, and tracks the generation result. */
internal suspend fun VoicesTabFragment.generatePreviewRequest(voice: VoiceCharacter) {
    // Stays false on the early return and on every failure, so the finally block reports an
    // unsuccessful generation.
    var generated = false
    try {
        val resp = ApiClient.get().generateVoicePreview(voice.id)
        val updated = resp.dataOrNull()
        if (updated?.demoUrl?.isNotBlank() == true) {
            // The finally block still runs after this return, so completeGeneration gets false and
            // the list is redrawn.
            if (!previewTracker.recordGeneratedPreview(updated)) {
                return
            }
            // 用刚生成的最新数据就地替换对应卡片；列表里还没有时插到最前面。
            voices = if (voices.any { it.id == updated.id }) {
                voices.map { if (it.id == updated.id) updated else it }
            } else {
                listOf(updated) + voices
            }
            generated = true
            tvHint.text = "「${voice.name}」试听音频已生成，点击卡片即可试听"
        } else {
            // The retry hint is shown only if the voice is still listed, so a voice deleted in the
            // meantime gets no message.
            if (voices.any { it.id == voice.id })
                tvHint.text = "「${voice.name}」克隆成功，试听生成失败，点击重试：${resp.apiErrorMessage()}"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the general catch below does not swallow coroutine
        // cancellation.
        throw e
    } catch (e: Exception) {
        if (voices.any { it.id == voice.id })
            tvHint.text = "「${voice.name}」克隆成功，试听生成失败，点击重试：${e.userFacingError()}"
    } finally {
        previewTracker.completeGeneration(voice.id, generated)
        // The list is redrawn only while the fragment's view exists.
        if (view != null) {
            renderList()
        }
    }
}
