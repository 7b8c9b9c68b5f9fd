/*
 * Billing quote whose expected_credits and price_version keys map onto camelCase fields.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * All four fields are non-null; operation and quantity keep their Kotlin names as JSON keys.
 */
data class SubmittedBillingQuote(
    val operation: String,
    val quantity: Int,
    @SerializedName("expected_credits")
    val expectedCredits: Int,
    @SerializedName("price_version")
    val priceVersion: String,
)
