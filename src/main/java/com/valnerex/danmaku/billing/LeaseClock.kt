/*
 * Turns server ISO instants into local monotonic deadlines: each instant's offset from the server
 * time is added to a local anchor, which makes the result independent of any skew in the device
 * wall clock.
 */
package com.valnerex.danmaku.billing

import java.time.Instant
import kotlin.math.min

class LeaseClock {
    var deadline = 0L
        private set
    var heartbeatAt = 0L
        private set

    // The deadline is anchored at [now], the next heartbeat at [receivedAt].
    fun update(
        serverTime: String,
        paidUntil: String?,
        graceUntil: String?,
        nextHeartbeat: String?,
        now: Long,
        receivedAt: Long = now,
    ) {
        val server = Instant.parse(serverTime).toEpochMilli()
        val paid = paidUntil?.let { Instant.parse(it).toEpochMilli() }
        val grace = graceUntil?.let { Instant.parse(it).toEpochMilli() }
        deadline = if (paid != null && grace != null) {
            // Example: server 10:00:00, paid 10:00:30 and grace 10:01:00 give min(60000, 35000) =
            // 35000 ms, so deadline = now + 35000; a bound already past clamps to now, which valid
            // rejects.
            now + (min(grace, paid + 5_000) - server).coerceAtLeast(0L)
        } else {
            0L
        }
        heartbeatAt = nextHeartbeat?.let {
            receivedAt + (Instant.parse(it).toEpochMilli() - server).coerceAtLeast(0L)
        } ?: Long.MAX_VALUE
    }

    fun valid(now: Long) = deadline > 0 && now < deadline
}
