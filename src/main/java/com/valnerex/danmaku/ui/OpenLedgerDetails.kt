/*
 * Wraps a BillingActivity as a plain (JsonObject) -> Unit callback, so code that takes a function
 * can open the activity's details for an entry.
 */
package com.valnerex.danmaku.ui

import com.google.gson.JsonObject

internal class OpenLedgerDetails(
    private val activity: BillingActivity
) : (JsonObject) -> Unit {
    /**
     * Adapts the activity to a function type by forwarding each object to details.
     */
    override fun invoke(value: JsonObject) = activity.details(value)
}
