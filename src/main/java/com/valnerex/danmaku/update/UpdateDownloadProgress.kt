/*
 * Turns downloaded and total byte counts into a clamped percentage and a status label; a
 * non-positive total is treated as size not yet known.
 */
package com.valnerex.danmaku.update

import java.util.Locale

object UpdateDownloadProgress {

    fun percent(downloaded: Long, total: Long): Int {
        if (total <= 0) return 0
        // Multiplying before dividing keeps integer precision: 512 of 1024 bytes gives 51200 /
        // 1024 = 50.
        return ((downloaded * 100) / total).toInt().coerceIn(0, 100)
    }

    fun label(downloaded: Long, total: Long): String =
        if (total <= 0) {
            "准备下载…"
        } else {
            "${formatMb(downloaded)} / ${formatMb(total)}（${percent(downloaded, total)}%）"
        }

    private fun formatMb(bytes: Long): String =
        String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
