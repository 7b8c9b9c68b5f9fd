/*
 * Carries a show's audio progress: segment counts, job counts by state, an optional last error and
 * its products.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Every count defaults to zero and products to an empty list, so Kotlin callers need only showId
 * and showStatus.
 */
data class LiveShowAudio(
    @SerializedName("show_id") val showId: String,
    @SerializedName("show_status") val showStatus: String,
    @SerializedName("total_segments") val totalSegments: Int = 0,
    @SerializedName("ready_segments") val readySegments: Int = 0,
    @SerializedName("failed_segments") val failedSegments: Int = 0,
    @SerializedName("queued_jobs") val queuedJobs: Int = 0,
    @SerializedName("running_jobs") val runningJobs: Int = 0,
    @SerializedName("succeeded_jobs") val succeededJobs: Int = 0,
    @SerializedName("failed_jobs") val failedJobs: Int = 0,
    @SerializedName("cancelled_jobs") val cancelledJobs: Int = 0,
    @SerializedName("last_error") val lastError: String? = null,
    val products: List<LiveShowAudioProduct> = emptyList()
)
