/*
 * Error callback that passes one product's script API error to the activity, which offers a review
 * of that script.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.ScriptApiError

internal class ScriptReviewOffer(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct
) : (ScriptApiError) -> Unit {
    override fun invoke(error: ScriptApiError) {
        activity.offerScriptReview(item, error)
    }
}
