/*
 * Shows generation actions during the wizard audio step, or when generate, retry or cancel
 * applies.
 */
package com.valnerex.danmaku.ui

internal object LiveShowWizardAudioPolicy {
    fun showGenerationActions(wizardAudioStep: Boolean, actions: LiveShowActions): Boolean =
        wizardAudioStep ||
            actions.generateAudio ||
            actions.retryAudio ||
            actions.cancelAudio
}
