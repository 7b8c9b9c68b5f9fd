/*
 * Top-level shape of the credit package catalog JSON: display title, call-to-action text and
 * package groups.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class CreditPackageCatalog(
    val version: Int,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val title: String,
    @SerializedName("cta_text") val ctaText: String,
    val groups: List<CreditPackageGroup> = emptyList(),
)
