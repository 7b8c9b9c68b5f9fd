/*
 * Forwards a show from product settings straight to applyShow, unchanged.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto

internal suspend fun ShowConsoleActivity.applyShowFromProductSettings(dto: LiveShowDto) = applyShow(dto)
