/*
 * Sends a manual interjection to a live show. It trims and validates the text, gets a billing
 * quote for one unit of the `live_manual_speech` operation, then enqueues the text with that quote
 * and a request id, and returns the queued item. `busy` stops overlapping submissions. `isCurrent`
 * is checked before quoting and again before enqueueing. The request id is kept across failed
 * attempts with the same show, runtime and text, and is dropped only after a successful enqueue.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiService
import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.api.EnqueueLiveShowRequest
import com.valnerex.danmaku.api.LiveQueueItem
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import java.util.UUID

class LiveInterjectionSubmission internal constructor(
    private val api: () -> ApiService = { ApiClient.get() },
) {
    var busy: Boolean = false
        private set

    private var requestKey: Triple<String, String, String>? = null
    private var requestId: String = ""

    suspend fun submit(
        showId: String,
        runtimeId: String,
        rawText: String,
        isCurrent: () -> Boolean,
    ): LiveQueueItem {
        // Length is measured after trimming, so 502 characters with one space at each end still
        // pass the 500 limit.
        val text = rawText.trim()
        require(text.isNotEmpty()) { "内容不能为空" }
        require(text.length <= MAX_LENGTH) { "插话不能超过 $MAX_LENGTH 字" }
        // This check runs before the try, so a rejected concurrent call leaves the running call's
        // busy flag untouched.
        check(!busy) { "正在发送，请稍候" }
        check(isCurrent()) { "场次已变化或停止，请重新打开插话" }

        busy = true
        try {
            // A new request id only when show, runtime or text changed since the last unfinished attempt
            val key = Triple(showId, runtimeId, text)
            if (key != requestKey) {
                requestKey = key
                requestId = UUID.randomUUID().toString()
            }
            val service = api()
            val quoteResponse = service.billingQuote(
                CreditQuoteRequest(operation = "live_manual_speech", quantity = 1),
            )
            val quote = quoteResponse.dataOrNull() ?: error("获取报价失败：${quoteResponse.apiErrorMessage()}")
            check(isCurrent()) { "场次已变化或停止，请重新打开插话" }

            val response = service.enqueueLiveShowItem(
                id = showId,
                body = EnqueueLiveShowRequest(
                    requestId = requestId,
                    billingQuote = quote.toSubmitted(),
                    text = text,
                ),
            )
            val item = response.dataOrNull() ?: error(response.apiErrorMessage())
            // A mismatch throws but keeps the key, so retrying the same text reuses the same
            // request id.
            check(item.showId == showId && item.runtimeId == runtimeId) { "场次已变化或停止，请重新打开插话" }
            // Clearing the key makes an identical later send get a fresh id.
            requestKey = null
            return item
        } finally {
            busy = false
        }
    }

    companion object {
        const val MAX_LENGTH = 500
    }
}
