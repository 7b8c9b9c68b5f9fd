/*
 * Builds a request for the current product, bills it, creates the batch through the API, then
 * stores the returned batch id and removes the saved request under the same identity.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.scriptData
import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlin.collections.listOf

internal suspend fun ScriptVersionsActivity.createBatch(kind: String, mode: String) {
    val payload = JsonObject().apply {
        addProperty("kind", kind)
        addProperty("mode", mode)
        add("show_product_ids", Gson().toJsonTree(listOf(productId)))
    }
    val identity = "batch:$kind:$mode"
    // Any kind other than "script" is billed as "tts_segment_generate".
    billed(
        payload,
        if (kind == "script") "product_script_generate" else "tts_segment_generate",
        identity,
    )
    val batch = scriptData(api.createGenerationBatch(showId, payload))
    prefs.edit()
        .putString("$key:batch", batch.id)
        .remove("$key:request:$identity")
        .commit()
}
