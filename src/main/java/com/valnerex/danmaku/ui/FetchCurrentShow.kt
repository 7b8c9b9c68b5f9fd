/*
 * Fetches the live show whose id matches the activity's current show.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient

internal suspend fun ShowConsoleActivity.fetchCurrentShow() =
    ApiClient.get().liveShow(currentShow.id)
