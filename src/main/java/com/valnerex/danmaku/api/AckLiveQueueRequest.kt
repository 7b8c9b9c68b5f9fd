/*
 * Body for acknowledging a live queue item; error defaults to null.
 */
package com.valnerex.danmaku.api

data class AckLiveQueueRequest(
    val status: String,
    val error: String? = null
)
