/*
 * Decides whether a show edit changes the main voice settings and, when existing audio would be
 * affected, must be confirmed first.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.UpdateLiveShowRequest

object LiveShowConfigAudioPolicy {
    /**
     * A null patch field means unchanged; a stored null dialect counts as "default", so patching
     * "default" over it is no change.
     */
    fun mainAudioChanged(show: LiveShowDto, patch: UpdateLiveShowRequest): Boolean =
        (patch.liveRoleId != null && patch.liveRoleId != show.liveRoleId) ||
            (patch.voiceCharacterId != null && patch.voiceCharacterId != show.voiceCharacterId) ||
            (patch.voiceDialect != null && patch.voiceDialect != (show.voiceDialect ?: "default")) ||
            (patch.speedRatio != null && patch.speedRatio != show.speedRatio)

    fun requiresConfirmation(show: LiveShowDto, patch: UpdateLiveShowRequest): Boolean =
        show.id.isNotBlank() &&
            show.products.any { it.audioStatus != "none" } &&
            mainAudioChanged(show, patch)
}
