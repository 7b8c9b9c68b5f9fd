/*
 * Loads a show's detail, then its product library and live roles, into the activity, rendering
 * after each stage; a revision check discards results from superseded loads.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError

import java.util.concurrent.CancellationException

    internal suspend fun loadAllForShow(id: String, activity: ShowConsoleActivity, revision: Int) {
        try {
        val detailResp = ApiClient.get().liveShow(id)
        // A newer load has started meanwhile; drop this result
        if (id != activity.showId || revision != activity.showDataRevision) return
        val dto = detailResp.dataOrNull() ?: run {
            activity.showHint("加载失败: " + detailResp.apiErrorMessage()); return
        }
        // Bumping the revision makes any other load still awaiting its detail discard its result.
        activity.showDataRevision += 1
        activity.currentShow = dto
        activity.renderShow()
        activity.openPendingInterject()

        // A failed request leaves the previous list; a missing body clears it.
        runCatching {
            val resp = ApiClient.get().products(status = "active", pageSize = 100)
            activity.library = resp.body()?.data?.items ?: emptyList()
        }
        activity.refreshVoiceCatalog()
        runCatching {
            val resp = ApiClient.get().liveRoles()
            activity.liveRoles = resp.body()?.data?.items ?: emptyList()
        }
        activity.renderShow()
        activity.refreshAudio()
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        activity.showHint(err.userFacingError())
    } finally {
        activity.hideLoading()
    }
}
