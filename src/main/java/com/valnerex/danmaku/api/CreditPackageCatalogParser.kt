/*
 * Parses the package catalog JSON with a shared Gson instance, builds credit-amount filters from
 * it, and narrows a group's items by the filter the caller picked; a null credits value means no
 * narrowing.
 */
package com.valnerex.danmaku.api

import com.google.gson.Gson

object CreditPackageCatalogParser {
    const val HOST = "cdn.example"
    const val URL = "https://$HOST/product/products.json"

    private val gson = Gson()

    /**
     * Gson returns null for empty input or a JSON null, which becomes an IllegalArgumentException
     * here.
     */
    fun parse(json: String): CreditPackageCatalog =
        gson.fromJson(json, CreditPackageCatalog::class.java)
            ?: throw IllegalArgumentException("empty catalog")

    fun filters(catalog: CreditPackageCatalog): List<CreditPackageFilter> {
        val filters = mutableListOf(CreditPackageFilter(credits = null, label = "全部"))
        // Insertion-ordered set keeps one filter per credits value, in first-seen order across all
        // groups, after the leading show-all entry.
        val seen = linkedSetOf<Int>()
        catalog.groups
            .flatMap { it.items }
            .filter { it.isEnabled }
            .forEach { item ->
                if (seen.add(item.credits)) {
                    filters += CreditPackageFilter(credits = item.credits, label = item.creditsText)
                }
            }
        return filters
    }

    fun visibleItems(group: CreditPackageGroup, selectedCredits: Int?): List<CreditPackageItem> =
        group.items
            .filter { it.isEnabled }
            .filter { selectedCredits == null || it.credits == selectedCredits }
}
