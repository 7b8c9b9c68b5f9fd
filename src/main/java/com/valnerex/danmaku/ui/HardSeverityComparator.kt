/*
 * compareValues orders false before true, so sorting puts non-hard hits first and keeps their
 * relative order.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptReviewHit

// 按是否为硬违规排序：硬违规排在后面。
class HardSeverityComparator : Comparator<ScriptReviewHit> {
    override fun compare(a: ScriptReviewHit, b: ScriptReviewHit): Int {
        return compareValues(a.severity == "hard", b.severity == "hard")
    }
}
