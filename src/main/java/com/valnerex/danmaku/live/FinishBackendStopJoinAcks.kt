/*
 * Waits for a copy of the pending ack jobs, so jobs added meanwhile aren't awaited.
 */
package com.valnerex.danmaku.live

import kotlinx.coroutines.joinAll

internal suspend fun LiveRuntimeService.joinPendingAckJobs() {
    pendingAckJobs.toList().joinAll()
}
