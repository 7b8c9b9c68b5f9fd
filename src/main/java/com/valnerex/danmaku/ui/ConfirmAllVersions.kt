/*
 * Approves every active, unapproved script version, page by page, sending each version's current
 * lines.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.scriptData

internal suspend fun confirmAllVersions(activity: ScriptVersionsActivity) {
    var page = 1
    while (true) {
        val data = scriptData(activity.api.scriptVersions(activity.showId, activity.productId, page))
        data.items.filter { it.active && it.scriptApprovedAt == null }.forEach {
            // An empty version ends the run with an error, and versions approved before it stay
            // approved.
            if (it.scriptLines.isEmpty()) error("第 ${it.versionIndex} 版尚未生成")
            scriptData(activity.api.scriptVersionAction(activity.showId, activity.productId, it.versionIndex, "approve", activity.body(it, it.scriptLines)))
        }
        // Stops once page times 20 reaches the total: with a total of 45, page 3 gives 60 and ends
        // the loop.
        if (page.toLong() * 20 >= data.total) break
        page++
    }
}
