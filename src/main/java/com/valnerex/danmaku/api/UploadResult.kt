/*
 * Holds an upload's url and fullurl; size defaults to 0, mime to null.
 */
package com.valnerex.danmaku.api

data class UploadResult(
    val url: String,
    val fullurl: String,
    val size: Long = 0,
    val mime: String? = null
)
