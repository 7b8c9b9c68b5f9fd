/*
 * Holds the accepted and duplicate counts from an upload; each defaults to zero.
 */
package com.valnerex.danmaku.api

data class MobileInteractionUploadResult(
    val accepted: Int = 0,
    val duplicates: Int = 0
)
