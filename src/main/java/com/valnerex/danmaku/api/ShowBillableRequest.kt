/*
 * Request body pairing a request_id with a submitted billing_quote.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ShowBillableRequest(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("billing_quote") val billingQuote: SubmittedBillingQuote
)
