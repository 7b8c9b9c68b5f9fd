/*
 * Asks for an AI review of script lines, carrying the mode, a request id and a submitted billing
 * quote.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * analysisRequestId is the only optional field and defaults to null.
 */
data class ReviewScriptAiRequest(
    @SerializedName("script_lines") val scriptLines: List<String>,
    val mode: String,
    @SerializedName("request_id") val requestId: String,
    @SerializedName("billing_quote") val billingQuote: SubmittedBillingQuote,
    @SerializedName("analysis_request_id") val analysisRequestId: String? = null
)
