/*
 * Sends a script count override for the show. A null count still sends the key, because Gson's
 * addProperty stores null as a JSON null.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.scriptData
import com.google.gson.JsonObject

internal suspend fun overrideScriptCount(activity: ScriptVersionsActivity, count: Int?) {
    val body = JsonObject().apply { addProperty("script_count_override", count) }
    scriptData(activity.api.updateScriptCount(activity.showId, activity.productId, body))
}
