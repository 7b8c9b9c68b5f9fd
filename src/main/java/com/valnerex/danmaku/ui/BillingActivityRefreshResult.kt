/*
 * Fetches the billing catalog as a raw JSON object.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.billing.billingGet
import com.google.gson.JsonObject

internal suspend fun BillingActivity.fetchCatalog(): JsonObject = billingGet("v2/billing/catalog")
