/*
 * Supplies a no-argument action whose call does nothing.
 */
package com.valnerex.danmaku.ui

private object LiveScriptWorkspaceEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
