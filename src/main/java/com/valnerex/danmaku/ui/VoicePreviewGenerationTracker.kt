/*
 * Keeps per-voice id sets and a map of locally known voices so that preview generation follows
 * submissions across server catalog refreshes. Callers restore the saved sets, then feed in
 * submissions and catalogs, and wrap each generation between a begin call and completeGeneration.
 * Deleted ids stay remembered and block later tracking.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.VoiceCharacter

class VoicePreviewGenerationTracker {
    private val pendingVoiceIds = mutableSetOf<String>()
    private val attemptedVoiceIds = mutableSetOf<String>()
    private val generatingVoiceIds = mutableSetOf<String>()
    private val deletedVoiceIds = mutableSetOf<String>()
    /**
     * Latest voices seen locally, keyed by id; they are merged into server entries and still shown
     * when the catalog omits them.
     */
    private val localVoices = mutableMapOf<String, VoiceCharacter>()

    fun restore(
        pendingIds: Collection<String>,
        attemptedIds: Collection<String>,
        deletedIds: Collection<String>
    ) {
        pendingVoiceIds += pendingIds
        attemptedVoiceIds += attemptedIds
        deletedVoiceIds += deletedIds
    }

    fun pendingIdsForSave(): ArrayList<String> = ArrayList(pendingVoiceIds)

    /**
     * In-flight ids are left out of the saved set, so a generation interrupted before completing
     * can run automatically again after restore.
     */
    fun attemptedIdsForSave(): ArrayList<String> =
        ArrayList(attemptedVoiceIds - generatingVoiceIds)

    fun deletedIdsForSave(): ArrayList<String> = ArrayList(deletedVoiceIds)

    fun trackSubmission(voice: VoiceCharacter): Boolean {
        if (voice.id in deletedVoiceIds) return false
        localVoices[voice.id] = voice
        pendingVoiceIds += voice.id
        // A resubmission clears the attempt mark, which makes the voice eligible for another
        // automatic generation.
        attemptedVoiceIds -= voice.id
        if (VoicePreviewGenerationPolicy.shouldStopTracking(voice)) {
            pendingVoiceIds -= voice.id
        }
        return true
    }

    fun reconcileCatalog(items: List<VoiceCharacter>): List<VoiceCharacter> {
        items.filter { it.cloneStatus == "archived" }.forEach { voice ->
            localVoices -= voice.id
            pendingVoiceIds -= voice.id
            attemptedVoiceIds -= voice.id
        }
        val visible = items
            .filterNot { it.cloneStatus == "archived" || it.id in deletedVoiceIds }
            .map { server ->
                localVoices[server.id]?.let { local -> mergeServerVoice(server, local) }
                    ?.also { localVoices[server.id] = it } ?: server
            }
        // Local voices missing from the visible server list are put first, for example a
        // just-submitted voice that the catalog has not returned yet.
        val missingLocal = localVoices.values.filter { local ->
            visible.none { it.id == local.id } && local.id !in deletedVoiceIds
        }
        val reconciled = missingLocal + visible
        reconciled.forEach { voice ->
            if (voice.id in pendingVoiceIds &&
                VoicePreviewGenerationPolicy.shouldStopTracking(voice)
            ) {
                pendingVoiceIds -= voice.id
            }
        }
        return reconciled
    }

    fun recordGeneratedPreview(voice: VoiceCharacter): Boolean {
        if (voice.id in deletedVoiceIds) return false
        localVoices[voice.id] = voice
        return true
    }

    fun beginAutomaticGeneration(voice: VoiceCharacter): Boolean {
        if (!VoicePreviewGenerationPolicy.shouldGenerateAutomatically(
                voice,
                pendingVoiceIds,
                attemptedVoiceIds,
                generatingVoiceIds
            )
        ) {
            return false
        }
        attemptedVoiceIds += voice.id
        generatingVoiceIds += voice.id
        return true
    }

    fun beginManualGeneration(voice: VoiceCharacter): Boolean =
        VoicePreviewGenerationPolicy.canGenerate(voice) && generatingVoiceIds.add(voice.id)

    fun completeGeneration(voiceId: String, succeeded: Boolean) {
        generatingVoiceIds -= voiceId
        // A failed run leaves the id pending, and after an automatic run it stays attempted, so no
        // automatic retry happens until the voice is resubmitted.
        if (succeeded) pendingVoiceIds -= voiceId
    }

    fun markDeleted(voiceId: String) {
        deletedVoiceIds += voiceId
        localVoices -= voiceId
        pendingVoiceIds -= voiceId
        attemptedVoiceIds -= voiceId
    }

    fun isGenerating(voiceId: String): Boolean = voiceId in generatingVoiceIds

    fun isDeleted(voiceId: String): Boolean = voiceId in deletedVoiceIds

    private fun mergeServerVoice(
        serverVoice: VoiceCharacter,
        localVoice: VoiceCharacter
    ): VoiceCharacter {
        val localIsReady =
            localVoice.cloneStatus == "success" || localVoice.cloneStatus == "active"
        val serverIsEarlier =
            serverVoice.cloneStatus == "training" ||
                serverVoice.cloneStatus == "failed" ||
                serverVoice.cloneStatus == "archived"
        // A missing timestamp on either side counts as the local entry not being stale.
        val localIsAsNewAsServer =
            localVoice.updatedAt == null ||
                serverVoice.updatedAt == null ||
                localVoice.updatedAt >= serverVoice.updatedAt
        val serverIsNewerTerminal =
            (localVoice.cloneStatus == "training" && serverVoice.cloneStatus == "failed") ||
                (localIsReady && serverIsEarlier)
        // Local wins only when it is not older and the server reports an earlier state: local
        // training against server failed, or local success/active against server training, failed
        // or archived. For example, local success at 5 against server training at 3 keeps local,
        // but server training at 7 wins.
        val authoritative = if (localIsAsNewAsServer && serverIsNewerTerminal) {
            localVoice
        } else {
            serverVoice
        }
        // A local demo URL fills in whenever the chosen entry lacks one, so a fresh preview
        // survives a stale catalog.
        return if (authoritative.demoUrl.isNullOrBlank() &&
            !localVoice.demoUrl.isNullOrBlank()
        ) {
            authoritative.copy(demoUrl = localVoice.demoUrl)
        } else {
            authoritative
        }
    }
}
