/*
 * Shows one product's script versions for one live show, with paging, and lets the user change the
 * product's version count, start or control server-side batch generation, edit single versions and
 * play audio segments. Every user action goes through operation, which allows one coroutine at a
 * time behind the busy flag and reports failures in the status line. Most actions then call load,
 * which rebuilds the status text, the control buttons and the version rows from fresh server data.
 * The last known batch id and per-action request ids are kept in shared preferences under key, and
 * a 5-second poll started in onStart reloads while a batch is still active.
 */
package com.valnerex.danmaku.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiService
import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.api.GenerationBatch
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.ScriptVersion
import com.valnerex.danmaku.api.scriptData
import com.valnerex.danmaku.billing.BillingV2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

class ScriptVersionsActivity : AppCompatActivity() {
    companion object {
        /**
         * Puts the extras under the same keys that onCreate reads; if either is missing, the
         * activity finishes at once.
         */
        fun intent(context: Context, show: String, product: String): Intent =
            Intent(context, ScriptVersionsActivity::class.java).putExtra("show_id", show).putExtra("product_id", product)
    }
    lateinit var showId: String
    lateinit var productId: String
    lateinit var status: TextView
    private lateinit var controls: LinearLayout
    private lateinit var rows: LinearLayout
    private lateinit var content: LinearLayout
    /**
     * One-based page of versions; load sends it to scriptVersions, and it is saved across
     * recreation.
     */
    private var page = 1
    /**
     * Page count from the last load; the next button stops at this value, so it is 0 until the
     * first load succeeds.
     */
    private var total = 0
    /**
     * Set only by operation; while true, the button click handler and the poll do nothing.
     */
    var busy = false
    private var preview: MediaPlayer? = null
    private var poll: Job? = null
    private var show: LiveShowDto? = null
    private var batch: GenerationBatch? = null
    val prefs by lazy { getSharedPreferences("script_versions", Context.MODE_PRIVATE) }
    val api: ApiService get() = ApiClient.get()
    /**
     * Prefixes every preference entry, so batch ids and request ids are kept apart per user, show
     * and product.
     */
    val key: String get() = "${BillingV2.currentUser()}:$showId:$productId"
    private val editable: Boolean get() {
        // Editing is closed while the show is live or generating or has a runtime id. With no
        // batch it is open; otherwise it is closed while the batch is queued, running, paused or
        // needs recovery. A null show passes the first check.
        if (show?.status in setOf("live", "generating") || show?.runtimeId != null) return false
        val current = batch ?: return true
        return current.status !in setOf("queued", "running", "paused") && !current.recoveryRequired
    }
    /**
     * Splits on a blank line or a single newline, then trims each part and drops empty ones, so
     * "a\n\n b\nc\n" gives [a, b, c].
     */
    fun lines(text: String) = Regex("""\n\s*\n|\n""").split(text).map { it.trim() }.filter { it.isNotEmpty() }

    private fun button(parent: LinearLayout, text: String, action: () -> Unit): Button = Button(this).also {
        it.text = text
        // 48 dp converted to pixels, e.g. 96 px at density 2.0.
        it.minHeight = (48 * resources.displayMetrics.density).toInt()
        it.setOnClickListener { if (!busy) action() }
        parent.addView(it)
    }

    private fun label(parent: LinearLayout, text: String): TextView = TextView(this).also {
        it.text = text
        it.textSize = 16f
        it.setPadding(0, 16, 0, 8)
        parent.addView(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips all view setup, so the lateinit views are never touched for a bad
        // intent.
        showId = intent.getStringExtra("show_id") ?: return finish()
        productId = intent.getStringExtra("product_id") ?: return finish()
        page = savedInstanceState?.getInt("page") ?: 1
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(content) })
        button(content, "返回场次") { finish() }
        label(content, "商品脚本版本"); status = label(content, "加载中…")
        controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; content.addView(controls)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; content.addView(rows)
        content.addView(LinearLayout(this).apply {
            button(this, "上一页") { if (page > 1) { page -= 1; refresh() } }
            // With total 3 and page 3, the click is ignored.
            button(this, "下一页") { if (page < total) { page += 1; refresh() } }
        })
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) { outState.putInt("page", page); super.onSaveInstanceState(outState) }
    override fun onStart() {
        super.onStart()
        // Keeps reloading while a batch job is still in progress on the server.
        poll = lifecycleScope.launch {
            while (true) {
                // The poll waits first, so it never runs alongside the refresh started in
                // onCreate; a running operation makes it skip that tick rather than queue another.
                delay(5_000)
                val current = batch
                if (!busy && current != null && current.status in setOf("queued", "running", "paused")) refresh()
            }
        }
    }
    /** Back from the review screen, the versions are read again. */
    override fun onRestart() { super.onRestart(); refresh() }
    /**
     * Cancelling here and relaunching in onStart means at most one poll loop runs while the screen
     * is visible.
     */
    override fun onStop() { poll?.cancel(); preview?.release(); preview = null; super.onStop() }

    fun operation(action: suspend () -> Unit) {
        // A second call while one is running is dropped, not queued. Any exception from action
        // ends up as the status text, and finally clears busy even on failure.
        if (busy) return; busy = true; status.text = "处理中…"
        lifecycleScope.launch {
            try { action() } catch (error: Exception) { status.text = error.message } finally { busy = false }
        }
    }
    fun refresh() = operation { load() }

    /**
     * The show, product and page are fetched in that order. If the product id is not in the show,
     * first throws, and operation shows that error.
     */
    suspend fun load() {
        val updated = api.liveShow(showId).scriptData()
        val product = updated.products.first { it.id == productId }
        val versions = api.scriptVersions(showId, productId, page).scriptData()
        show = updated; total = versions.total
        val activeId = prefs.getString("$key:batch", null)
        var known = activeId?.let { id -> api.generationBatch(showId, id).scriptData() }
        // A stored batch that is neither active nor needs recovery (or no stored batch at all) is
        // replaced by the first active or recovery-needing batch from the show's list. If none
        // matches, the stored one stays so its final state is still shown.
        if (known?.recoveryRequired != true && known?.status !in setOf("queued", "running", "paused")) {
            known = api.generationBatches(showId).scriptData().items.firstOrNull {
                it.recoveryRequired || it.status in setOf("queued", "running", "paused")
            } ?: known
        }
        // The chosen batch id is written back, so the next load asks for it directly.
        batch = known; batch?.let { prefs.edit().putString("$key:batch", it.id).apply() }
        // The batch section is added only when a batch is known; a recovery notice and the batch
        // error appear only when present.
        status.text = "${product.product?.title.orEmpty()} · 第 $page 页\n目标 ${product.effectiveScriptCount} 版 · 已生成 ${product.scriptSummary?.generatedCount ?: 0} · 已确认 ${product.scriptSummary?.approvedCount ?: 0} · 音频就绪 ${product.scriptSummary?.readyCount ?: 0}${batch?.let { active -> "${if (active.recoveryRequired) "\n有调用结果待核对，回收前暂不能编辑" else ""}\n批量${if (active.kind == "script") "脚本" else "音频"}：${active.status} ${active.completedCount}/${active.totalCount} · 失败 ${active.failedCount}${active.error?.let { "\n$it" }.orEmpty()}" }.orEmpty()}"
        controls.removeAllViews()
        if (editable) {
            val scriptCountOverride = product.scriptCountOverride
            button(controls, "版本数量：${scriptCountOverride ?: "跟随场次（${updated.defaultScriptCount}）"}") { countDialog(product) }
            button(controls, "批量生成缺失脚本") { startBatch("script", "missing") }
            button(controls, "重试失败脚本") { startBatch("script", "failed") }
            button(controls, "确认全部目标版本") { confirmAll() }
            button(controls, "批量生成缺失音频") { startBatch("audio", "missing") }
            button(controls, "重试失败音频") { startBatch("audio", "failed") }
        }
        batch?.takeIf { it.recoveryRequired || it.status in setOf("queued", "running", "paused") }?.let { active ->
            if (active.status != "cancelled") button(controls, "取消批量任务") { operation { api.generationBatchAction(showId, active.id, "cancel").scriptData(); load() } }
            // One resume call serves both cases; only the button text differs between recovery and
            // a paused batch.
            if (active.recoveryRequired || active.status == "paused") button(controls, if (active.recoveryRequired) "核对并回收调用结果" else "继续批量任务") { operation { api.generationBatchAction(showId, active.id, "resume").scriptData(); load() } }
        }
        rows.removeAllViews()
        versions.items.forEach { version -> rows.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, 20, 0, 20)
            // A generation error is shown first, then an audio error, and otherwise the segment
            // count.
            label(this, "第 ${version.versionIndex} 版${if (version.active) "" else "（保留，未参与轮播）"} · ${if (version.scriptApprovedAt != null) "已确认" else "草稿"} · ${version.audioStatus}\n${version.generationError ?: version.audioError ?: "${version.scriptLines.size} 段"}")
            label(this, version.scriptLines.joinToString("\n\n"))
            // Inactive versions are listed but never get a manage button.
            if (editable && version.active) button(this, "管理第 ${version.versionIndex} 版") { editor(version) }
            // Segments without an audio URL get no button; sequence is shown plus one, so sequence
            // 0 reads as segment 1.
            version.audioSegments.filter { !it.audioUrl.isNullOrBlank() }.forEach { segment -> button(this, "试听第 ${segment.sequence + 1} 段") { preview(segment.audioUrl.orEmpty()) } }
        }) }
    }

    private fun countDialog(product: LiveShowProduct) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(product.scriptCountOverride?.toString().orEmpty())
            contentDescription = "版本数量，正整数"
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("商品版本数量")
            .setMessage("输入正整数；减少数量会保留已有版本。数量修改不会生成脚本。")
            .setView(input).setPositiveButton("保存", null)
            .setNeutralButton("跟随场次") { _, _ ->
                operation {
                    // Sending a JSON null clears the override, so the product follows the show
                    // default shown on the count button.
                    api.updateScriptCount(showId, productId, JsonObject().apply { addProperty("script_count_override", null as Number?) }).scriptData()
                    load()
                }
            }.setNegativeButton("取消", null).create()
        dialog.setOnShowListener {
            // Replaces the default positive handler so invalid input keeps the dialog open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Non-numbers and values too big for Int become null and get the error message, as
                // does 0.
                val count = input.text.toString().toIntOrNull()
                if (count != null && count >= 1) {
                    dialog.dismiss()
                    operation {
                        api.updateScriptCount(showId, productId, JsonObject().apply { addProperty("script_count_override", count) }).scriptData()
                        load()
                    }
                } else {
                    input.error = "请输入正整数"
                }
            }
        }
        dialog.show()
    }

    fun body(version: ScriptVersion, text: List<String>? = null) = JsonObject().apply {
        // The version's revision goes with every action body; script_lines is added only when text
        // is passed.
        addProperty("expected_revision", version.revision)
        if (text != null) add("script_lines", Gson().toJsonTree(text))
    }

    suspend fun billed(body: JsonObject, scene: String, identity: String) {
        // A fresh quote is fetched for every billed call and attached in its submitted form.
        val quote = api.billingQuote(CreditQuoteRequest(scene, 1)).scriptData()
        body.add("billing_quote", Gson().toJsonTree(quote.toSubmitted()))
        // The request id is stored so a retry of the same action reuses it.
        val requestId = prefs.getString("$key:request:$identity", null) ?: UUID.randomUUID().toString().also {
            // commit writes at once, so the id exists before the request is sent. Because identity
            // includes the revision, e.g. "3:generate:7", a new revision gets a new id.
            prefs.edit().putString("$key:request:$identity", it).commit()
        }
        body.addProperty("request_id", requestId)
    }

    private fun editor(version: ScriptVersion) {
        val input = EditText(this).apply {
            setText(version.scriptLines.joinToString("\n\n"))
            minLines = 5
            contentDescription = "版本脚本，每段一行"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8); addView(input) }
        // The revision shown is the one captured when the dialog opened, and body sends that same
        // value.
        val builder = MaterialAlertDialogBuilder(this).setTitle("第 ${version.versionIndex} 版 · 修订 ${version.revision}")
        val dialog = builder.setView(ScrollView(this).apply { addView(box) }).setNegativeButton("关闭", null).create()
        // Each button sends the edited text parsed by lines and bills first only when a scene is
        // given. The dialog closes only after the call succeeds; on failure it stays open and the
        // status line shows the error.
        fun action(title: String, route: String, scene: String? = null) {
            button(box, title) {
                operation {
                    val request = body(version, lines(input.text.toString()))
                    if (scene != null) billed(request, scene, "${version.versionIndex}:$route:${version.revision}")
                    api.scriptVersionAction(showId, productId, version.versionIndex, route, request).scriptData()
                    dialog.dismiss()
                    load()
                }
            }
        }
        action("保存草稿", "review/apply")
        button(box, "审查与 AI 优化文案") { EditDraftAction(this, version, input, dialog)() }
        action("确认此版本", "approve")
        action("生成此版本", "generate", "product_script_generate")
        action("智能分段", "segment", "product_script_segment")
        button(box, "清除此版本") { ClearVersionAction(this, version, dialog)() }
        dialog.show()
    }

    private fun confirmAll() {
        MaterialAlertDialogBuilder(this)
            .setTitle("确认全部目标版本？")
            .setMessage("将逐页确认已生成的目标版本；审查提示不会阻止确认。遇到未生成版本会停止并显示原因。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                operation {
                    // The first failing or ungenerated version stops the walk and shows the error.
                    confirmAllVersions(this)
                    // Runs only if confirmAllVersions returns normally; a thrown error skips the
                    // reload.
                    load()
                }
            }.show()
    }

    private fun startBatch(kind: String, mode: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("开始批量${if (kind == "script") "脚本" else "音频"}生成？")
            .setMessage("任务在服务端执行，关闭页面后仍可查看进度。按实际生成量计费。")
            .setNegativeButton("取消", null)
            .setPositiveButton("开始") { _, _ ->
                operation {
                    // The reload afterwards picks up the new batch from the show's batch list if
                    // it is active.
                    createBatch(kind, mode)
                    load()
                }
            }.show()
    }

    /**
     * Starting a preview releases any current one first. Playback starts once async preparation
     * finishes. On completion or error the player releases itself and clears the field only if it
     * is still the current one, so a finished old player cannot clear a newer preview. Returning
     * true from the error listener keeps MediaPlayer from also calling the completion listener. If
     * setting the source fails, the exception message is shown in the status line.
     */
    private fun preview(url: String) { preview?.release(); val player = MediaPlayer(); player.setOnPreparedListener { it.start() }; player.setOnCompletionListener { it.release(); if (preview === it) preview = null }; player.setOnErrorListener { source, _, _ -> source.release(); if (preview === source) preview = null; status.text = "试听失败，请重试"; true }; try { player.setDataSource(url); player.prepareAsync() } catch (error: Exception) { player.release(); preview = null; status.text = error.message }; preview = player }
}
