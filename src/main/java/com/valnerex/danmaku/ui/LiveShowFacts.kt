package com.valnerex.danmaku.ui

/** Play-state fact bundle for a live show. */
data class LiveShowFacts(
    val audioKnown: Boolean,
    val audioRunning: Boolean,
    val hasRuntime: Boolean,
    val scriptsApproved: Boolean,
    val audioReady: Boolean,
    val hasRetryableAudio: Boolean,
    val locallyAttached: Boolean = false,
    val canControlRuntime: Boolean = false,
    val leaseValid: Boolean = false,
    val stopping: Boolean = false,
)
