/*
 * Adapts the review policy's approval-failure hint lookup into a plain function object.
 */
package com.valnerex.danmaku.ui

internal object ApproveFailHintMapper : (String) -> String {
    override fun invoke(message: String): String = LiveShowScriptReviewPolicy.approveFailHint(message)
}
