/*
 * Gson model of one text segment's audio, holding its content, sequence number and status.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * The optional variant, URL, checksum, job and error fields stay null until set, and status
 * defaults to "draft".
 */
data class LiveShowAudioSegment(
    val id: String,
    @SerializedName("show_product_id")
    val showProductId: String,
    val content: String,
    val sequence: Int,
    val status: String = "draft",
    @SerializedName("variant_id")
    val variantId: String? = null,
    @SerializedName("audio_url")
    val audioUrl: String? = null,
    val checksum: String? = null,
    @SerializedName("job_id")
    val jobId: String? = null,
    @SerializedName("job_status")
    val jobStatus: String? = null,
    val error: String? = null,
)
