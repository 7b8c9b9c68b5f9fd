/*
 * Maps four known status codes to Chinese labels and returns any other code unchanged.
 */
package com.valnerex.danmaku.api

fun showStatusLabel(status: String): String = when (status) {
    "live" -> "直播中"
    "generating" -> "生成中"
    "ready" -> "已准备"
    "draft" -> "草稿"
    else -> status
}
