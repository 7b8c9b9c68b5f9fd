/*
 * Formats invitee data for display. It masks phone numbers, falls back from nickname to masked
 * mobile, converts UTC timestamps to Shanghai time and joins these into a subtitle.
 */
package com.valnerex.danmaku.api

import com.valnerex.danmaku.util.cutToMillis
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object InviteeLabels {
    fun maskMobile(mobile: String): String {
        val digits = mobile.filter { it.isDigit() }
        // Needs at least seven digits so the first three and last four never overlap, and
        // "138-1234-5678" becomes "138****5678".
        if (digits.length < 7) return "—"
        return "${digits.take(3)}****${digits.takeLast(4)}"
    }

    fun status(status: String): String = when (status) {
        "active" -> "正常"
        "disabled" -> "已禁用"
        else -> status
    }

    fun displayName(nickname: String?, mobile: String): String =
        nickname?.trim()?.takeIf { it.isNotEmpty() } ?: maskMobile(mobile)

    fun formatTime(value: String?): String {
        if (value.isNullOrBlank()) return "未记录"
        // A parse or format failure, or a null parse result, returns the raw input instead of
        // throwing.
        return runCatching {
            // Parses in UTC, and X accepts either a trailing Z or a numeric offset.
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = input.parse(value.cutToMillis()) ?: return value
            val output = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }
            output.format(date)
        }.getOrElse { value }
    }

    fun subtitle(invitee: Invitee): String {
        val parts = mutableListOf(
            maskMobile(invitee.mobile),
            businessIdentityLabel(invitee.businessIdentity),
        )
        // The "来自" part appears only for a non-blank inviter nickname, placed between the identity
        // and the time.
        invitee.inviterNickname?.trim()?.takeIf { it.isNotEmpty() }?.let {
            parts.add("来自 $it")
        }
        parts.add(formatTime(invitee.createdAt))
        return parts.joinToString(" · ")
    }
}
