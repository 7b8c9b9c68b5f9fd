/*
 * Request body carrying a request id and a submitted billing quote, plus an optional max_length
 * that defaults to null when the caller leaves it out.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class SegmentLiveShowScriptRequest(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("billing_quote") val billingQuote: SubmittedBillingQuote,
    @SerializedName("max_length") val maxLength: Int? = null
)
