/*
 * Asks the server to retry audio generation for the current show as a billable request priced by
 * the given credit quote. The audio preview is reset and the action state refreshed before the
 * network call starts.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.LiveShowAudio
import com.valnerex.danmaku.api.ShowBillableRequest
import retrofit2.Response
import java.util.UUID

internal class RetryAudioRequest(
    private val activity: ShowConsoleActivity,
    private val quote: CreditQuote
) {
    suspend operator fun invoke(): Response<ApiResponse<LiveShowAudio>> =
        activity.run {
            resetAudioPreview()
            updateActionState()
            ApiClient.get().retryLiveShowAudio(
                currentShow.id,
                ShowBillableRequest(
                    UUID.randomUUID().toString(),
                    quote.toSubmitted()
                )
            )
        }
}
