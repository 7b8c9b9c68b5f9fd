/*
 * A private callback that does nothing when invoked.
 */
package com.valnerex.danmaku.ui

private object RequestGoLiveNoop : () -> Unit {
    override fun invoke() = Unit
}
