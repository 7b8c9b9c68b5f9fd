/*
 * One flag per control, filled by LiveShowActionPolicy.forShow; true means the action is allowed.
 */
package com.valnerex.danmaku.ui

internal data class LiveShowActions(
    val editNormalConfig: Boolean,
    val editInteractions: Boolean,
    val editContent: Boolean,
    val generateAudio: Boolean,
    val cancelAudio: Boolean,
    val retryAudio: Boolean,
    val goLive: Boolean,
    val attach: Boolean,
    val interject: Boolean,
    val stop: Boolean,
)
