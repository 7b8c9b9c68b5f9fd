/*
 * Pairs a billing group with its integer balance and its operations, which default to empty.
 */
package com.valnerex.danmaku.api

data class BillingCatalog(
    val group: BillingGroup,
    val balance: Int,
    val operations: List<BillingOperation> = emptyList(),
)
