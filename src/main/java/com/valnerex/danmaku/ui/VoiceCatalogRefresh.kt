/*
 * Loads the voice catalog, throwing with the API message when it fails, then fetches each selected
 * id absent from it once; a failed single fetch is skipped.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiService
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull

suspend fun loadCurrentVoiceCatalog(api: ApiService, selectedIds: List<String>):
    List<VoiceCharacter> {
    val response = api.voices()
    val catalog = response.dataOrNull()
        ?: throw IllegalStateException(response.apiErrorMessage())
    val voices = catalog.items.toMutableList()
    val missing = selectedIds.distinct().filter { id ->
        voices.none { it.id == id }
    }
    missing.forEach { id -> api.voice(id).dataOrNull()?.let(voices::add) }
    return voices
}
