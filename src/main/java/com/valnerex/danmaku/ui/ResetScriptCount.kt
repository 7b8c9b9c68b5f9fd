/*
 * Removes the show's script count override by sending the key as an explicit JSON null. This gives
 * the same body as overrideScriptCount with a null count.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.scriptData
import com.google.gson.JsonNull
import com.google.gson.JsonObject

internal suspend fun resetScriptCount(activity: ScriptVersionsActivity) {
    val body = JsonObject().apply { add("script_count_override", JsonNull.INSTANCE) }
    scriptData(activity.api.updateScriptCount(activity.showId, activity.productId, body))
}
