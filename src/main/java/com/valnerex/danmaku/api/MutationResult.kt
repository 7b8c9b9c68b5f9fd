/*
 * Wraps the single success flag returned by a mutating call.
 */
package com.valnerex.danmaku.api

data class MutationResult(val ok: Boolean)
