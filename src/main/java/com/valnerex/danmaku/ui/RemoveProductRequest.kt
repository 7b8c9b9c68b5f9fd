/*
 * Sends the request that removes one product from the activity's current show, and returns the raw
 * Retrofit response without checking it.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct
import retrofit2.Response

internal class RemoveProductRequest(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct
) {
    /**
     * currentShow is read when the task is invoked, not when it is built.
     */
    suspend operator fun invoke(): Response<ApiResponse<LiveShowDto>> =
        ApiClient.get().removeLiveShowProduct(activity.currentShow.id, item.id)
}
