/*
 * Fetches daily billing summaries on the IO dispatcher, then renders a block of labels for each
 * day, followed by a footer, into the given layout. It also stores the summed net spend and
 * refreshes the toggle. Every UI write is guarded by a generation counter and an owner check, so
 * results from a superseded request or another owner are dropped. Failures show a message and a
 * retry action that calls loadDaily.
 */
package com.valnerex.danmaku.ui

import android.widget.LinearLayout
import com.valnerex.danmaku.billing.BillingPresentation
import com.valnerex.danmaku.billing.billingGet
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BillingActivity.loadDailyInto(generation: Int, owner: String, content: LinearLayout, date: String) {
    try {
        val data = withContext(Dispatchers.IO) {
            // An empty date requests the endpoint with no range; otherwise from and to are both
            // set to that date, which limits the query to one day.
            billingGet("v2/billing/daily" + if (date.isEmpty()) "" else "?from=$date&to=$date")
        }
        // Drop results of a superseded load or one for a different owner
        if (generation != dailyGeneration || !visibleTo(owner)) return
        content.removeAllViews()
        val items = data.getAsJsonArray("items")
        // Net spend is summed exactly as BigDecimal before compacting, so 1.5 plus 2.25 gives
        // 3.75. With no items, dailyNet becomes null instead.
        dailyNet = if (items.size() > 0) BillingPresentation.compact(items.fold(BigDecimal.ZERO) { total, item -> total.add(BigDecimal(BillingPresentation.value(item.asJsonObject, "net_spend"))) }.toPlainString()) else null
        renderDailyToggle()
        if (items.size() == 0) label(content, "暂无日汇总，最新消费请查看下方流水。", true)
        items.forEach { raw ->
            val item = raw.asJsonObject
            label(content, BillingPresentation.value(item, "date"), bold = true)
            label(content, "净支出 ${BillingPresentation.compact(BillingPresentation.value(item, "net_spend"))} 算力")
            label(content, "退款 ${BillingPresentation.compact(BillingPresentation.value(item, "refunds"))} · 收入 ${BillingPresentation.compact(BillingPresentation.value(item, "income"))}", true)
            label(content, "${if (BillingPresentation.value(item, "status") == "final") "已汇总" else "汇总中"} · 更新于 ${BillingPresentation.timestamp(BillingPresentation.value(item, "updated_at"))}", true)
        }
        label(content, "全部场景 · 北京时间 · 约每5分钟更新\n实时消费以逐笔流水为准", true)
    } catch (e: CancellationException) { throw e }
    catch (@Suppress("TooGenericExceptionCaught") e: Exception) { if (generation == dailyGeneration && visibleTo(owner)) { content.removeAllViews(); label(content, "日汇总加载失败，不影响查看实时流水", true); action(content, "重新加载汇总") { loadDaily() } } }
}
