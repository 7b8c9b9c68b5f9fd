/*
 * One page of script versions, with the total count, the page number and the page size under the
 * page_size key.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptVersionsPage(
    val items: List<ScriptVersion>,
    val total: Int,
    val page: Int,
    @SerializedName("page_size") val pageSize: Int
)
