/*
 * Named group of credit packages as read from the catalog JSON.
 */
package com.valnerex.danmaku.api

data class CreditPackageGroup(
    val id: String,
    val title: String,
    val items: List<CreditPackageItem> = emptyList(),
)
