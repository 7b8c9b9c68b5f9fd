/*
 * Builds a paged ledger query from the date, scene and cursor filters, fetches it on the IO
 * dispatcher and merges the returned items into the activity's entries. Append mode extends the
 * current list. Otherwise the list restarts, the balance seen at start is recorded and the view is
 * marked stale if that balance differs from the current one. The finally block clears the loading
 * flag and rerenders, but only while this call's generation is current.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.billing.BillingPresentation
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.billing.billingGet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

internal suspend fun BillingActivity.loadLedgerInto(generation: Int, owner: String, append: Boolean, balanceAtStart: String, date: String, scene: String, next: String?) {
    fun finish() {
        if (generation == ledgerGeneration) {
            loading = false
            renderLedger()
        }
    }
    try {
        val data = withContext(Dispatchers.IO) {
            // The placeholder host is only there so HttpUrl can encode the query parameters. It is
            // cut off again, so billingGet receives a relative path.
            val url = "https://local/v2/billing/ledger".toHttpUrl().newBuilder().addQueryParameter("limit", "20")
            if (date.isNotEmpty()) url.addQueryParameter("date", date)
            if (scene.isNotEmpty()) url.addQueryParameter("scene_code", scene)
            if (next != null) url.addQueryParameter("cursor", next)
            billingGet(url.build().toString().substringAfter("https://local/"))
        }
        // Drop results of a superseded load or one for a different owner
        if (generation == ledgerGeneration && visibleTo(owner)) {
            val loaded = data.getAsJsonArray("items").map { it.asJsonObject }
            entries = BillingPresentation.merge(if (append) entries else emptyList(), loaded)
            cursor = data.get("next_cursor")?.takeUnless { it.isJsonNull }?.asString
            if (!append) { lastLedgerBalance = balanceAtStart; ledgerLoaded = true; stale = balanceAtStart != BillingV2.balance; renderNotice() }
        }
    } catch (e: CancellationException) { throw e }
    catch (@Suppress("TooGenericExceptionCaught") e: Exception) { if (generation == ledgerGeneration && visibleTo(owner)) loadError = e.message ?: "消费记录加载失败" }
    finally { finish() }
}
