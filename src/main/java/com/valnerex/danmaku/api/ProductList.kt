/*
 * One page of products from a list response, with paging numbers.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ProductList(
    val items: List<Product>,
    val page: Int,
    @SerializedName("page_size") val pageSize: Int,
    val total: Int,
)
