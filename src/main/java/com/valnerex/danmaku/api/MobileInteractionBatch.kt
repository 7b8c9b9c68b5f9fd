/*
 * Wraps a list of interaction events so they travel as one object.
 */
package com.valnerex.danmaku.api

data class MobileInteractionBatch(
    val events: List<MobileInteractionEvent>,
)
