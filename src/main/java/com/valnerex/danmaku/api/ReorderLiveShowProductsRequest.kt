/*
 * Sends show product ids as one ordered list under the show_product_ids key.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ReorderLiveShowProductsRequest(
    @SerializedName("show_product_ids") val showProductIds: List<String>
)
