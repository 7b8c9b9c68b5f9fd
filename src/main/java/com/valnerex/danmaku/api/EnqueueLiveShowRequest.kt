/*
 * Submits live-show text with a request id and a billing quote, such as one built by
 * CreditQuote.toSubmitted.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class EnqueueLiveShowRequest(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("billing_quote") val billingQuote: SubmittedBillingQuote,
    val text: String,
)
