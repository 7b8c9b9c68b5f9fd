/*
 * Restores the clone dialog after a failed submission and starts a new load of tiers and quotes.
 * The message is written into the shared submissionError holder, which the refresh coroutine later
 * reads to build its status line. It is also shown at once in a long toast.
 */
package com.valnerex.danmaku.ui

import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.VoiceTrainingTier
import com.valnerex.danmaku.util.UriBytes
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

// Re-enables the clone dialog after a failed submission and reloads the tiers, keeping the recording.
internal class CloneSubmissionErrorHandler(
    private val submissionError: Ref.ObjectRef<String?>,
    private val submitting: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val refresh: View,
    private val fragment: VoicesTabFragment,
    private val loadJob: Ref.ObjectRef<Job?>,
    private val loading: Ref.BooleanRef,
    private val quotes: Ref.ObjectRef<Map<String, CreditQuote>>,
    private val status: TextView,
    private val tiers: Ref.ObjectRef<List<VoiceTrainingTier>>,
    private val primary: MaterialButton,
    private val selected: Ref.ObjectRef<String?>,
    private val consent: CheckBox,
    private val retry: VoiceCharacter?,
    private val radioGroup: RadioGroup,
    private val audio: UriBytes?
) : (String) -> Unit {
    override fun invoke(message: String) {
        // This must be stored before the refresh starts, because refreshCloneTiers puts
        // submissionError ahead of every other status text.
        submissionError.element = message
        // showCloneDialogUpdateButton keeps submit disabled while submitting is true, so it is
        // cleared first.
        submitting.element = false
        dialog.setCancelable(true)
        refresh.isEnabled = true
        // Clears the quotes, so submit stays disabled until a new quote for the selected tier
        // arrives.
        showCloneDialogRefreshTiers(
            loadJob, loading, quotes, status, fragment, tiers, primary, submitting, selected, consent, retry,
            radioGroup, submissionError, audio
        )
        // Adds the same "recording kept" text that the refreshed status line shows.
        Toast.makeText(
            fragment.requireContext(),
            "$message。录音已保留，请确认最新等级和报价后重试。",
            Toast.LENGTH_LONG
        ).show()
    }
}
