/*
 * One filter choice; null credits stands for the show-all option.
 */
package com.valnerex.danmaku.api

data class CreditPackageFilter(
    val credits: Int?,
    val label: String,
)
