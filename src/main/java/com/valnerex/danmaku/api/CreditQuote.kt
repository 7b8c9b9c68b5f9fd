/*
 * Holds a credit quote for an operation and quantity. toSubmitted copies the part that is sent
 * back when the quoted work is requested.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class CreditQuote(
    val operation: String,
    val quantity: Int,
    @SerializedName("base_credits") val baseCredits: Int,
    @SerializedName("multiplier_bps") val multiplierBps: Int,
    @SerializedName("expected_credits") val expectedCredits: Int,
    @SerializedName("price_version") val priceVersion: String,
    @SerializedName("group_id") val groupId: String? = null,
    @SerializedName("group_name") val groupName: String? = null,
) {
    /**
     * Base credits, multiplier and group fields are dropped; only operation, quantity, expected
     * credits and price version carry over.
     */
    fun toSubmitted(): SubmittedBillingQuote = SubmittedBillingQuote(
        operation = operation,
        quantity = quantity,
        expectedCredits = expectedCredits,
        priceVersion = priceVersion,
    )
}
