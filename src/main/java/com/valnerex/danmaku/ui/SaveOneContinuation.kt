/*
 * Continuation for the suspending Panel.saveOne that keeps its state label and last resumed
 * result; on resumption it calls saveOne again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.valnerex.danmaku.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class SaveOneContinuation(
    private val panel: LiveScriptWorkspace.Panel,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var result: Any? = null
    var label = 0

    // Re-enters saveOne with the resume flag set on the label
    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The OR sets only the sign bit, so the lower bits of label, which hold the state to
        // resume at, stay unchanged.
        label = label or Int.MIN_VALUE
        // The cast exposes saveOne's continuation parameter, so this object can be passed back in.
        return (LiveScriptWorkspace.Panel::saveOne as (LiveScriptWorkspace.Panel, Int, Continuation<Any?>) -> Any?)(
            panel,
            0,
            this,
        )
    }
}
