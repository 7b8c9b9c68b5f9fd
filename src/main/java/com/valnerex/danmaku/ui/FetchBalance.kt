package com.valnerex.danmaku.ui

import com.valnerex.danmaku.billing.billingGet
import com.google.gson.JsonObject

/** Fetch account balance. */
fun fetchBalance(): JsonObject = billingGet("v2/billing/balance")
