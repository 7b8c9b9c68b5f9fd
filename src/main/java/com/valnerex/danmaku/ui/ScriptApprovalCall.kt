/*
 * Suspend call that submits reviewed script lines to approve one product's script in the current
 * show. It returns the raw Retrofit response.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.ApproveLiveShowScriptRequest
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct

import retrofit2.Response

internal class ScriptApprovalCall(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct,
    private val scriptLines: List<String>
) : suspend () -> Response<ApiResponse<LiveShowDto>> {
    override suspend fun invoke(): Response<ApiResponse<LiveShowDto>> {
        // The show id is taken from the activity at call time, and the lines are passed unchanged
        // in the request body.
        return ApiClient.get().approveLiveShowScript(
            activity.currentShow.id,
            item.id,
            ApproveLiveShowScriptRequest(scriptLines)
        )
    }
}
