/*
 * Copy request body; title may be omitted and then stays null.
 */
package com.valnerex.danmaku.api

data class CopyLiveShowRequest(
    val title: String? = null,
)
