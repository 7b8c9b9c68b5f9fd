/*
 * Request body for polishing a live-show script, carrying a request id and a submitted billing
 * quote.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * instruction, style and fallback default to null, which default Gson settings leave out of the
 * JSON.
 */
data class PolishLiveShowScriptRequest(
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("billing_quote")
    val billingQuote: SubmittedBillingQuote,
    val instruction: String? = null,
    val style: String? = null,
    val fallback: String? = null,
)
