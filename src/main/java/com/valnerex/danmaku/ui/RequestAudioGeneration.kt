/*
 * Submits a billable audio-generation request for the current show after resetting the audio
 * preview and refreshing the action state.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.LiveShowAudio
import com.valnerex.danmaku.api.ShowBillableRequest

import java.util.UUID

import retrofit2.Response

internal suspend fun ShowConsoleActivity.requestAudioGeneration(
    quote: CreditQuote,
): Response<ApiResponse<LiveShowAudio>> {
    resetAudioPreview()
    updateActionState()
    // Each call carries a new random requestId and the quote in submitted form, and the Retrofit
    // response is returned unchecked.
    return ApiClient.get().generateLiveShowAudio(
        id = currentShow.id,
        body = ShowBillableRequest(
            requestId = UUID.randomUUID().toString(),
            billingQuote = quote.toSubmitted(),
        ),
    )
}
