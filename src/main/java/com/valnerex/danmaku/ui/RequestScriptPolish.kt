/*
 * Sends a billable script-polish request for one product in the current show, with the quote, the
 * instruction and a fixed style.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.PolishLiveShowScriptRequest

import java.util.UUID

import retrofit2.Response

/**
 * The Retrofit response is returned unchecked, and its payload type is the whole show rather than
 * just the script.
 */
internal suspend fun ShowConsoleActivity.requestScriptPolish(
    item: LiveShowProduct,
    quote: CreditQuote,
    instruction: String,
): Response<ApiResponse<LiveShowDto>> {
    // Each call sends a fresh random requestId, and the style is always "casual" here.
    return ApiClient.get().polishLiveShowScript(
        currentShow.id,
        item.id,
        PolishLiveShowScriptRequest(
            requestId = UUID.randomUUID().toString(),
            billingQuote = quote.toSubmitted(),
            instruction = instruction,
            style = "casual",
        ),
    )
}
