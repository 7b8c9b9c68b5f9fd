/*
 * Body for generating a live show script, keyed in snake_case for Gson; request id and billing
 * quote are required, other fields default to null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class GenerateLiveShowScriptRequest(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("billing_quote") val billingQuote: SubmittedBillingQuote,
    @SerializedName("target_count") val targetCount: Int? = null,
    val style: String? = null,
    @SerializedName("extra_hint") val extraHint: String? = null,
    val fallback: String? = null,
)
