/*
 * Turns an ISO instant for a balance expiry into a Shanghai-zone date string when a reminder is
 * due, and returns null otherwise.
 */
package com.valnerex.danmaku.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object BalanceExpirationReminder {
    private val zone = ZoneId.of("Asia/Shanghai")
    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    fun expiryDateToRemind(expiresAt: String?, now: Instant): String? {
        if (expiresAt.isNullOrBlank()) {
            return null
        }
        // Unparseable input returns null instead of throwing; at UTC+8, an instant at or after
        // 16:00 UTC falls on the next local date.
        val expirationDate = runCatching {
            Instant.parse(expiresAt).atZone(zone).toLocalDate()
        }.getOrNull() ?: return null
        val today = now.atZone(zone).toLocalDate()
        // Counts calendar days between the two dates, so an expiry today gives 0 and a past expiry
        // gives a negative number.
        val daysUntilExpiration = ChronoUnit.DAYS.between(today, expirationDate)
        // Remind only from ten days before expiration up to the expiration day itself.
        if (daysUntilExpiration !in 0..9) {
            return null
        }
        return expirationDate.format(dateFormatter)
    }
}
