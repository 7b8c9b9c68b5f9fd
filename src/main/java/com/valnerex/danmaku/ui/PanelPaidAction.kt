/*
 * Runs a paid script-version action inside workspace.execute. It builds, or reloads from prefs, a
 * request body that carries a billing quote and a request_id. It then sends the body for the
 * current show, clears the saved copy and reloads the panel. The body is saved before the action
 * call, so an attempt that throws leaves it in place for the next invoke.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.api.ScriptVersion
import com.valnerex.danmaku.api.scriptData
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.util.UUID

private class PanelPaidAction(
    private val workspace: LiveScriptWorkspace,
    private val panel: LiveScriptWorkspace.Panel,
    private val index: Int,
    private val current: ScriptVersion,
    private val route: String,
    private val scene: String,
) : () -> Unit {
    override fun invoke() {
        workspace.execute {
            // For product p1, index 2, revision 5 and route r, the key text is action:p1:2:5:r, so
            // a new revision or route gets its own pending body.
            val key = workspace.key("action:${panel.product.id}:$index:${current.revision}:$route")
            // A saved pending body is reused so a retry keeps the same quote and request_id
            val body = workspace.prefs.getString(key, null)?.let { Gson().fromJson(it, JsonObject::class.java) } ?: run {
                val payload = workspace.payload(current)
                val quote = scriptData(workspace.api.billingQuote(CreditQuoteRequest(scene, 1)))
                payload.add("billing_quote", Gson().toJsonTree(quote.toSubmitted()))
                payload.addProperty("request_id", UUID.randomUUID().toString())
                // commit is synchronous. If the body can't be stored, the action stops here,
                // before the action request is sent.
                if (!workspace.prefs.edit().putString(key, payload.toString()).commit()) error("无法保留请求标识，请重试")
                payload
            }
            val show = workspace.currentShow()
            val result = workspace.api.scriptVersionAction(show.id, panel.product.id, index, route, body)
            scriptData(result)
            // This runs only after the action call and scriptData finish without throwing, so a
            // failure above keeps the pending body.
            workspace.prefs.edit().remove(key).apply()
            workspace.changed()
            panel.load()
        }
    }
}
