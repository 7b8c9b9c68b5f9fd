/*
 * Holds a billing account's identifier, which may be null.
 */
package com.valnerex.danmaku.billing

data class BillingAccount(val id: String?)
