/*
 * Refreshes the script workspace, then moves the new-show wizard to the audio step.
 */
package com.valnerex.danmaku.ui

internal class WizardAdvanceAfterRefresh(
    private val activity: ShowConsoleActivity
) : () -> Unit {
    override fun invoke() {
        activity.scriptWorkspace.refresh()
        activity.setWizardStep(ShowConsoleActivity.NewShowWizardStep.AUDIO)
    }
}
