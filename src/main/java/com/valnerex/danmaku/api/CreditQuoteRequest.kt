/*
 * Asks for a credit quote; both fields serialize under their Kotlin names.
 */
package com.valnerex.danmaku.api

data class CreditQuoteRequest(
    val operation: String,
    val quantity: Int,
)
