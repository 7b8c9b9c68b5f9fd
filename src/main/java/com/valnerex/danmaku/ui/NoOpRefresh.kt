/*
 * Declares a suspending refresh that does nothing and returns Unit.
 */
package com.valnerex.danmaku.ui

private suspend fun noOpRefresh() = Unit
