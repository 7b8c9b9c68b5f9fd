/*
 * Pure predicates that decide whether a user-owned voice may get a preview generated, whether that
 * should happen automatically, and when tracking of it should end.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.VoiceCharacter

object VoicePreviewGenerationPolicy {
    fun canGenerate(voice: VoiceCharacter): Boolean =
        !voice.isSystem &&
            voice.isActive &&
            voice.demoUrl.isNullOrBlank() &&
            (voice.cloneStatus == "success" || voice.cloneStatus == "active")

    /**
     * Automatic generation also needs the id to be pending, not yet attempted and not already
     * running, so each voice gets one automatic try until its attempt mark is cleared.
     */
    fun shouldGenerateAutomatically(
        voice: VoiceCharacter,
        pendingVoiceIds: Set<String>,
        attemptedVoiceIds: Set<String>,
        generatingVoiceIds: Set<String>
    ): Boolean =
        voice.id in pendingVoiceIds &&
            voice.id !in attemptedVoiceIds &&
            voice.id !in generatingVoiceIds &&
            canGenerate(voice)

    fun shouldStopTracking(voice: VoiceCharacter): Boolean =
        !voice.demoUrl.isNullOrBlank() ||
            voice.cloneStatus == "failed" ||
            voice.cloneStatus == "archived"
}
