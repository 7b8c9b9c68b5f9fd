/*
 * Fetches the current show's detail for a script refresh; currentShow must be initialized, or
 * reading its id throws.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.LiveShowDto

internal class ScriptRefreshFetch(
    private val activity: ShowConsoleActivity
) : suspend () -> retrofit2.Response<ApiResponse<LiveShowDto>> {
    override suspend fun invoke(): retrofit2.Response<ApiResponse<LiveShowDto>> {
        return ApiClient.get().liveShow(activity.currentShow.id)
    }
}
