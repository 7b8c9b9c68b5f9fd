/*
 * Runs a coroutine loop that keeps a balance value fresh and hands it to onBalance on the main
 * thread. Each round notes the signed-in user, fetches the catalog and then the balance, and opens
 * a server-sent event stream that feeds further balance updates. Any failure other than
 * cancellation waits two seconds and starts a new round. close stops both the coroutine and the
 * in-flight HTTP call. billingGet does one JSON GET and unwraps its data object.
 */
package com.valnerex.danmaku.billing

import com.valnerex.danmaku.api.ApiClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

class BillingBalanceEvents(
    private val scope: CoroutineScope,
    private val onBalance: (String) -> Unit
) {
    private var job: Job? = null
    /**
     * Volatile because the IO coroutine writes it while close may read it from another thread.
     */
    @Volatile private var call: Call? = null

    fun start() {
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Captured before any request so that replies and callbacks can be tied to the
                // user who asked for them.
                val requestedUser = BillingV2.currentUser()
                try {
                    billingGet("v2/billing/catalog")
                    if (!BillingV2.enabled) {
                        // When billing is off, the stream is not opened and the round repeats
                        // after 30 seconds.
                        delay(30_000)
                        continue
                    }
                    BillingV2.acceptBalance(billingGet("v2/billing/balance"), requestedUser)
                    // onBalance runs on the main thread and is skipped if the account changed
                    // during the fetch.
                    withContext(Dispatchers.Main) {
                        if (requestedUser == BillingV2.currentUser()) BillingV2.balance?.let(onBalance)
                    }
                    // Event stream stays open indefinitely, so no read timeout
                    val client = ApiClient.httpClient().newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
                    val request = Request.Builder()
                        .url(ApiClient.baseUrl.trimEnd('/') + "/v2/billing/events")
                        .header("Accept", "text/event-stream")
                        .build()
                    val eventCall = client.newCall(request)
                    // Stored before the blocking execute so that close can cancel the socket read.
                    call = eventCall
                    // Covers a close that ran before call was set, which would have found nothing
                    // to cancel.
                    if (!isActive) {
                        eventCall.cancel()
                        return@launch
                    }
                    eventCall.execute().use { response ->
                        if (!response.isSuccessful) throw IOException("余额订阅断开")
                        val source = response.body!!.source()
                        val data = StringBuilder()
                        // Collect "data:" lines; a blank line ends one event
                        while (isActive && requestedUser == BillingV2.currentUser() && !source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            if (line.startsWith("data:")) data.append(line.removePrefix("data:").trimStart()).append('\n')
                            if (line.isEmpty() && data.isNotEmpty()) {
                                // A malformed event is ignored, but onBalance is still called with
                                // the current balance.
                                runCatching { BillingV2.acceptBalance(JsonParser().parse(data.toString()).asJsonObject, requestedUser) }
                                data.clear()
                                withContext(Dispatchers.Main) {
                                    if (requestedUser == BillingV2.currentUser()) BillingV2.balance?.let(onBalance)
                                }
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation stops the loop instead of being swallowed by
                    // the catch below.
                    throw error
                } catch (_: Exception) {
                } finally {
                    call = null
                }
                delay(2_000)
            }
        }
    }

    fun close() {
        job?.cancel()
        // Cancelling the job alone does not interrupt a blocking execute, so the call is cancelled
        // as well.
        call?.cancel()
        call = null
    }
}

internal fun billingGet(path: String): JsonObject {
    val owner = BillingV2.currentUser()
    val request = Request.Builder()
        .url(ApiClient.baseUrl.trimEnd('/') + "/" + path)
        .build()
    return ApiClient.httpClient().newCall(request).execute().use { response ->
        val envelope = JsonParser().parse(response.body?.string() ?: "").asJsonObject
        // Drop the result if the signed-in account changed while the request was running.
        if (owner != BillingV2.currentUser()) throw IOException("账号已切换")
        if (!response.isSuccessful || envelope.get("code")?.asInt != 0) {
            throw IOException(envelope.get("message")?.asString ?: "加载失败")
        }
        envelope.getAsJsonObject("data")
    }
}
