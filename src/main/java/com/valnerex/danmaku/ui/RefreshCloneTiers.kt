/*
 * Loads the voice training tiers and a credit quote for each selectable tier. It then rebuilds the
 * clone dialog's tier radio buttons and keeps the submit button's enabled state current. Every
 * piece of state lives in Ref holders that the caller shares, so each function here reads what the
 * others wrote. showCloneDialogRefreshTiers cancels the previous load, marks loading and clears
 * the quotes, then launches refreshCloneTiers. That function fills tiers, selected and quotes,
 * then always clears loading and recomputes the button.
 */
package com.valnerex.danmaku.ui

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.VoiceTrainingTier
import com.valnerex.danmaku.api.VoiceTrainingTierCatalog
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.initialVoiceTrainingTier
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.util.UriBytes
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun refreshCloneTiers(
    status: TextView,
    tiers: Ref.ObjectRef<List<VoiceTrainingTier>>,
    selected: Ref.ObjectRef<String?>,
    retry: VoiceCharacter?,
    quotes: Ref.ObjectRef<Map<String, CreditQuote>>,
    radioGroup: RadioGroup,
    submissionError: Ref.ObjectRef<String?>,
    audio: UriBytes?,
    loading: Ref.BooleanRef,
    fragment: VoicesTabFragment,
    primary: MaterialButton,
    submitting: Ref.BooleanRef,
    consent: CheckBox
) {
    try {
        val response = ApiClient.get().voiceTrainingTiers()
        val data = response.dataOrNull<VoiceTrainingTierCatalog>()
        // The early return still runs the finally block, so loading is reset. The tiers and radio
        // buttons from the last successful load stay as they were.
        if (data == null) {
            status.text = "读取失败：${response.apiErrorMessage()}，可刷新重试。"
            return
        }
        tiers.element = data.items
        // A retry always keeps its original trainingTier, even if that tier is now unavailable.
        // Otherwise the current selection is kept only while it is still enabled and available.
        // For example, if "pro" has become unavailable, the selection falls back to
        // initialVoiceTrainingTier.
        selected.element = if (retry != null) {
            retry.trainingTier
        } else {
            selected.element?.takeIf { current ->
                data.items.any { it.code == current && it.enabled && it.available }
            } ?: initialVoiceTrainingTier(data.items)
        }
        // Quotes are only requested for tiers that can be selected.
        val nextQuotes = linkedMapOf<String, CreditQuote>()
        // Requests are sent one after another. If a quote fails, its tier is left out of
        // nextQuotes, which later shows "quote unavailable" and keeps submit disabled for that
        // tier.
        for (tier in data.items.filter { it.enabled && it.available }) {
            val quoteResponse = ApiClient.get().billingQuote(CreditQuoteRequest(tier.billingOperation, 1))
            quoteResponse.dataOrNull<CreditQuote>()?.let { quote -> nextQuotes[tier.code] = quote }
        }
        // The map is published only after every request has finished.
        quotes.element = nextQuotes
        radioGroup.removeAllViews()
        // All tiers get a button, including disabled ones, so their unavailableReason is visible.
        for (tier in data.items) {
            val quote = quotes.element[tier.code]
            // Cases are checked in order. While BillingV2.enabled is true, a general billing note
            // replaces the per-account quote, even when a quote is present.
            val priceText = when {
                !tier.enabled || !tier.available -> tier.unavailableReason ?: "暂不可用"
                BillingV2.enabled -> "按所选模型及训练等级计费，详见算力账单价格表"
                quote != null -> "当前账号 ${quote.expectedCredits} 积分 / 次"
                else -> "报价暂不可用，请刷新"
            }
            val option = RadioButton(fragment.requireContext()).apply {
                id = View.generateViewId()
                text = "${tier.name}\n${tier.description}\n$priceText"
                // Converts 72 dp to pixels. At density 2.0 this gives 144 px.
                minHeight = (72 * resources.displayMetrics.density).toInt()
                setPadding(paddingLeft, 12, paddingRight, 12)
                // During a retry, only the original tier can be clicked, even if other tiers are
                // available.
                isEnabled = tier.enabled && tier.available && (retry == null || retry.trainingTier == tier.code)
                isChecked = tier.code == selected.element
                setOnClickListener {
                    selected.element = tier.code
                    showCloneDialogUpdateButton(
                        tiers, primary, loading, submitting, quotes, selected, consent
                    )
                }
            }
            radioGroup.addView(option)
        }
        // Status texts are chosen in this order: submission error, retry, no selection, recorded
        // audio, then the default.
        status.text = submissionError.element?.let { "$it。录音已保留，请确认最新等级和报价后重试。" }
            ?: when {
                retry != null -> "重试固定为原训练等级，不会升级等级。"
                selected.element == null -> "请选择可用等级。普通等级不可用时不会自动选择更高等级。"
                audio != null -> "录音已保留，可以确认后提交。"
                else -> "请确认当前账号价格后开始录音。"
            }
    } catch (cancellation: CancellationException) {
        // Rethrown so that a job cancelled by a newer refresh does not write a failure text. On
        // the JVM this is the same type that coroutine cancellation throws.
        throw cancellation
    } catch (error: Exception) {
        status.text = "读取失败：${userFacingError(error)}，可刷新重试。"
    } finally {
        // Runs on success, on an early return, on an error and on cancellation.
        loading.element = false
        showCloneDialogUpdateButton(tiers, primary, loading, submitting, quotes, selected, consent)
    }
}

/** The clone dialog's submit button: enabled once tiers and quotes are loaded and consent is given. */
internal fun showCloneDialogUpdateButton(
    tiers: Ref.ObjectRef<List<VoiceTrainingTier>>,
    primary: MaterialButton,
    loading: Ref.BooleanRef,
    submitting: Ref.BooleanRef,
    quotes: Ref.ObjectRef<Map<String, CreditQuote>>,
    selected: Ref.ObjectRef<String?>,
    consent: CheckBox
) {
    // A null or unknown selection gives a null tier, so the button is disabled.
    val tier = tiers.element.firstOrNull { it.code == selected.element }
    // A quote must exist for the selected code. Quotes are cleared at the start of every refresh,
    // so submit stays off until that tier's quote loads.
    primary.isEnabled = !loading.element && !submitting.element && tier != null &&
        tier.available && tier.enabled && quotes.element[selected.element] != null && consent.isChecked
}

/** Starts a fresh tier and quote load for the clone dialog, cancelling the previous one. */
internal fun showCloneDialogRefreshTiers(
    loadJob: Ref.ObjectRef<Job?>,
    loading: Ref.BooleanRef,
    quotes: Ref.ObjectRef<Map<String, CreditQuote>>,
    status: TextView,
    fragment: VoicesTabFragment,
    tiers: Ref.ObjectRef<List<VoiceTrainingTier>>,
    primary: MaterialButton,
    submitting: Ref.BooleanRef,
    selected: Ref.ObjectRef<String?>,
    consent: CheckBox,
    retry: VoiceCharacter?,
    radioGroup: RadioGroup,
    submissionError: Ref.ObjectRef<String?>,
    audio: UriBytes?
) {
    // Cancel any earlier refresh so an older response cannot overwrite tiers and quotes from a
    // newer one; quotes are cleared so submit stays disabled until they are fetched again.
    loadJob.element?.cancel()
    loading.element = true
    quotes.element = emptyMap()
    // Disables submit at once for the duration of the load.
    showCloneDialogUpdateButton(tiers, primary, loading, submitting, quotes, selected, consent)
    status.text = "正在读取训练等级和当前账号报价…"
    // The job belongs to the view lifecycle scope, so it is cancelled when the view is destroyed.
    // It is stored so the next refresh can cancel it.
    loadJob.element = fragment.viewLifecycleOwner.lifecycleScope.launch {
        refreshCloneTiers(status, tiers, selected, retry, quotes, radioGroup, submissionError, audio, loading, fragment, primary, submitting, consent)
    }
}
