/*
 * Suspend call that sends a product's material update and returns the raw Retrofit response for
 * the launcher to interpret.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.UpdateLiveShowProductRequest

import retrofit2.Response

internal class ProductMaterialUpdateCall(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct,
    private val body: UpdateLiveShowProductRequest
) : suspend () -> Response<ApiResponse<LiveShowDto>> {
    override suspend fun invoke(): Response<ApiResponse<LiveShowDto>> {
        // The show id is read when the call runs, not when it is built, so it uses whatever show
        // the activity holds then.
        return ApiClient.get().updateLiveShowProduct(activity.currentShow.id, item.id, body)
    }
}
