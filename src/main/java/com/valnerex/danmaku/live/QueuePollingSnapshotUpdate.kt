/*
 * Turns a claimed live-queue response into a snapshot update that overwrites the two capture flags
 * and copies every other field unchanged.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.ClaimLiveQueueResponse

internal class QueuePollingSnapshotUpdate(
    private val claimed: ClaimLiveQueueResponse
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot) = it.copy(
        localGreetCaptureEnabled = claimed.localGreetCaptureEnabled,
        mobileInteractionCaptureEnabled = claimed.mobileInteractionCaptureEnabled
    )
}
