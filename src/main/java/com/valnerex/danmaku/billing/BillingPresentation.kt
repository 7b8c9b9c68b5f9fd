/*
 * Turns billing JSON rows and strings into display text: amounts, signed deltas, Shanghai-zone
 * dates and times, usage quantities and entry titles. Field reads go through value, which yields a
 * dash for missing data. The other helpers return a placeholder instead of throwing on absent or
 * unparseable input. merge and grouped prepare a paged entry list with day headers.
 */
package com.valnerex.danmaku.billing

import com.google.gson.JsonObject
import com.valnerex.danmaku.util.cutToMillis
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object BillingPresentation {
    private val zone: TimeZone
        get() = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Yields the dash for a null row, an absent key or a JSON null; quantity compares against this
     * exact dash to detect missing usage.
     */
    fun value(row: JsonObject?, key: String): String =
        row?.get(key)
            ?.takeUnless { it.isJsonNull }
            ?.asString
            ?: "—"

    /**
     * Example: "1.500" gives "1.5" and "1E+2" gives "100", while the dash itself gives the dash.
     */
    fun compact(value: String): String =
        value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: "—"

    fun exact(value: String): String =
        value.toBigDecimalOrNull()?.setScale(6)?.toPlainString() ?: "未记录"

    fun signed(value: String): String {
        val number = value.toBigDecimalOrNull() ?: return "—"
        return when {
            number.signum() > 0 -> "+${compact(value)}"
            // Negative values use a typographic minus, so "-2.50" becomes "−2.5".
            number.signum() < 0 -> "−${compact(value).removePrefix("-")}"
            else -> "0"
        }
    }

    fun negative(value: String): Boolean =
        (value.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() < 0

    fun positive(value: String): Boolean =
        (value.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() > 0

    /**
     * Each call builds a fresh formatter, so no instance is shared between threads; strict parsing
     * rejects out-of-range fields such as month 13 instead of rolling them over.
     */
    private fun format(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.CHINA).apply {
            timeZone = zone
            isLenient = false
        }

    private fun instant(value: String): Date? {
        // XXX accepts either a Z suffix or an offset such as +08:00.
        val pattern = if (value.contains('.')) {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        } else {
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        }
        // Fractions beyond milliseconds are cut to three digits. Any parse failure yields null;
        // callers substitute a placeholder.
        return runCatching { format(pattern).parse(value.cutToMillis()) }.getOrNull()
    }

    fun clock(): String = format("HH:mm:ss").format(Date())

    fun day(value: String): String = instant(value)?.let {
        format("yyyy-MM-dd").format(it)
    } ?: "日期未记录"

    fun time(value: String): String = instant(value)?.let {
        format("HH:mm:ss").format(it)
    } ?: "时间未记录"

    fun timestamp(value: String): String = instant(value)?.let {
        format("yyyy-MM-dd HH:mm:ss").format(it)
    } ?: "未记录"

    /**
     * Days are added in the Shanghai zone, so an offset of -1 yields yesterday's date there,
     * whatever the device zone is.
     */
    fun today(offset: Int = 0, now: Date = Date()): String {
        val calendar = Calendar.getInstance(zone).apply {
            time = now
            add(Calendar.DATE, offset)
        }
        return format("yyyy-MM-dd").format(calendar.time)
    }

    fun quantity(row: JsonObject): String {
        val quantity = value(row, "quantity")
        if (quantity == "—") return "用量未记录"
        val unit = when (value(row, "meter")) {
            "live_minutes" -> "分钟"
            "output_tokens" -> "输出词元"
            "tts_characters" -> "个口播字符"
            "clone_calls" -> "次复刻"
            else -> "单位"
        }
        return "${compact(quantity)} $unit"
    }

    fun title(row: JsonObject): String {
        var title = BillingProtocol.sceneLabel(value(row, "scene_code"))
        when (value(row, "entry_kind")) {
            "promotion" -> title = "算力赠送"
            "adjustment" -> title = "算力调整"
            "refund" -> title += " · 退款"
        }
        return title
    }

    fun merge(existing: List<JsonObject>, next: List<JsonObject>): List<JsonObject> =
        (existing + next).distinctBy { value(it, "id") }

    fun grouped(entries: List<JsonObject>): List<Row> {
        val rows = mutableListOf<Row>()
        var current: String? = null
        entries.forEach { entry ->
            val day = day(value(entry, "created_at"))
            // Entries must arrive sorted by time, because a day that recurs later gets a second
            // header.
            if (day != current) {
                current = day
                rows += Row.Day(day)
            }
            rows += Row.Entry(entry)
        }
        return rows
    }

    sealed class Row {
        data class Day(val date: String) : Row()

        data class Entry(val data: JsonObject) : Row()
    }
}
