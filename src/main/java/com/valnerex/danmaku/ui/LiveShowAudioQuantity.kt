/*
 * Counts the script lines of enabled, approved products, and checks that every enabled product's
 * scripts are approved.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct

object LiveShowAudioQuantity {
    fun calculate(products: List<LiveShowProduct>): Int =
        products
            .filter { it.enabled && it.scriptApprovedAt != null }
            .sumOf { it.scriptLines.size }

    fun allEnabledScriptsApproved(products: List<LiveShowProduct>): Boolean {
        val enabled = products.filter { it.enabled }
        // With no enabled product the check fails instead of passing vacuously.
        if (enabled.isEmpty()) return false
        return enabled.all {
            // Multi-script products count approvals in the summary; single-script ones need an
            // approval time and non-blank lines.
            if (it.effectiveScriptCount > 1) {
                val summary = it.scriptSummary
                summary != null && summary.approvedCount == it.effectiveScriptCount
            } else {
                it.scriptApprovedAt != null && it.scriptLines.isNotEmpty() &&
                    it.scriptLines.all(String::isNotBlank)
            }
        }
    }
}
