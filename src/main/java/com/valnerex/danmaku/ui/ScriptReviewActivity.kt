/*
 * Edits one product's script lines against server reviews. onCreate loads the draft from
 * ScriptReviewDraftStore, keyed by show, product and an optional version index. Each action reads
 * the current field texts through editedLines, then calls the API. It uses scriptVersionAction
 * when there is a version index and the product's own script endpoints when there is none. It then
 * redraws the lines with the latest report. run wraps every call: it clears the error, shows a
 * progress message and turns any failure other than cancellation into error text. apply saves the
 * lines, drops the stored draft and returns a result to the caller.
 */
package com.valnerex.danmaku.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.api.ReviewScriptAiRequest
import com.valnerex.danmaku.api.ReviewScriptAiResult
import com.valnerex.danmaku.api.ReviewScriptRequest
import com.valnerex.danmaku.api.SaveLiveShowScriptDraftRequest
import com.valnerex.danmaku.api.ScriptContextReport
import com.valnerex.danmaku.api.ScriptReviewReport
import com.valnerex.danmaku.api.scriptData
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.auth.TokenManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Reviews one product script line by line: the free rule review, AI repair or optimisation, the
 * context check against the product's material, and applying the edited lines. The draft comes
 * from ScriptReviewDraftStore, written by the opener.
 */
class ScriptReviewActivity : AppCompatActivity() {
    private lateinit var store: ScriptReviewDraftStore
    private lateinit var draft: ScriptReviewDraft
    /**
     * Null targets the product's draft script; a non-negative value picks a version and routes
     * every call through scriptVersionAction.
     */
    private var versionIndex: Int? = null
    /**
     * Last report shown; renderLines reads its per-line hits by position, so the report must
     * follow the same order as draft.lines.
     */
    private var report: ScriptReviewReport? = null
    private lateinit var linesView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_script_review)
        val showId = intent.getStringExtra(EXTRA_SHOW_ID).orEmpty()
        val productId = intent.getStringExtra(EXTRA_PRODUCT_ID).orEmpty()
        // -1 is the default when the extra is absent, so a missing extra and any negative value
        // both give null.
        versionIndex = intent.getIntExtra(EXTRA_VERSION_INDEX, -1).takeIf { it >= 0 }
        store = ScriptReviewDraftStore(this, TokenManager(this).userId.orEmpty())
        // With no stored draft the activity finishes at once and onCreate returns before any view
        // is bound or any review starts.
        draft = store.read(showId, productId, versionIndex) ?: return finish()
        linesView = findViewById(R.id.review_lines)
        findViewById<TextView>(R.id.review_product).text = draft.title
        findViewById<View>(R.id.review_back).setOnClickListener { finishWith(false) }
        findViewById<View>(R.id.review_reload).setOnClickListener { review() }
        findViewById<View>(R.id.review_repair).setOnClickListener { aiReview("repair") }
        findViewById<View>(R.id.review_optimize).setOnClickListener { aiReview("optimize") }
        // Recover puts back the lines the draft held on entry, redraws them and runs the free
        // review again.
        findViewById<View>(R.id.review_recover).setOnClickListener { draft = draft.copy(lines = draft.entryLines); renderLines(); review() }
        findViewById<View>(R.id.review_primary).setOnClickListener { apply() }
        findViewById<View>(R.id.review_more).setOnClickListener { contextReview() }
        renderLines()
        // The free review runs on open, so the lines show their hits without a tap.
        review()
    }

    private fun renderLines() {
        linesView.removeAllViews()
        draft.lines.forEachIndexed { index, line ->
            val hits = report?.lines?.getOrNull(index)?.hits.orEmpty().sortedWith(HardSeverityComparator())
            linesView.addView(EditText(this).apply {
                setText(line)
                // No hits give a null error; otherwise the matched text sits in corner quotes,
                // followed by the reason, and an absent reason adds nothing.
                error = hits.firstOrNull()?.let { "「${it.matched}」${it.reason.orEmpty()}" }
            })
        }
    }

    /**
     * Reads lines back by child position, which holds because renderLines adds exactly one
     * EditText per line and nothing else to linesView; ScriptReviewPolicy.normalize then shapes
     * the list.
     */
    private fun editedLines() = ScriptReviewPolicy.normalize(
        (0 until linesView.childCount).map { (linesView.getChildAt(it) as EditText).text.toString() })

    private fun versionBody(lines: List<String>) = JsonObject().apply {
        // A version string that is not an integer is sent as revision 0.
        addProperty("expected_revision", draft.version.toIntOrNull() ?: 0)
        add("script_lines", JsonArray().apply { lines.forEach(::add) })
    }

    /**
     * The error is cleared and the message shown before the launch. CancellationException is
     * rethrown, so leaving the screen cancels the work instead of showing an error. Any other
     * exception becomes userFacingError text in the error view.
     */
    private fun run(message: String, block: suspend () -> Unit) {
        val error = findViewById<TextView>(R.id.review_error)
        error.text = ""
        findViewById<TextView>(R.id.review_summary).text = message
        lifecycleScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.text = e.userFacingError()
            }
        }
    }

    private fun review() = run("正在检查违规词…") {
        // If normalizing leaves no lines, the review falls back to the draft's stored lines
        // instead of sending an empty list.
        val lines = editedLines().ifEmpty { draft.lines }
        val api = ApiClient.get()
        // For a version, the report sits under the review key of the action's data and is parsed
        // with Gson, and an absent key gives an empty object; the product endpoint returns the
        // report directly.
        val result = versionIndex?.let { index ->
            Gson().fromJson(api.scriptVersionAction(draft.showId, draft.productId, index, "review", versionBody(lines)).scriptData()
                .getAsJsonObject("review") ?: JsonObject(), ScriptReviewReport::class.java)
        } ?: api.reviewLiveShowScript(draft.showId, draft.productId, ReviewScriptRequest(lines)).scriptData()
        // The draft takes the reviewed lines only after the call succeeds, so the report and the
        // lines it indexes stay in step.
        draft = draft.copy(lines = lines)
        showReport(result)
    }

    private fun aiReview(mode: String) = run("正在 AI 审查…") {
        val lines = editedLines()
        val api = ApiClient.get()
        // The price is quoted first, for an item name built from the mode, for example
        // product_script_review_repair. The quote is shown and then sent with the request,
        // together with a new UUID as the request id.
        val quote = api.billingQuote(CreditQuoteRequest("product_script_review_$mode", 1)).scriptData()
        findViewById<TextView>(R.id.review_cost).text = "本次消耗 ${quote.expectedCredits} 算力"
        val request = ReviewScriptAiRequest(lines, mode, UUID.randomUUID().toString(), quote.toSubmitted())
        val result = versionIndex?.let { index ->
            val body = versionBody(lines).apply { Gson().toJsonTree(request).asJsonObject.entrySet().forEach { (key, value) -> add(key, value) } }
            Gson().fromJson(api.scriptVersionAction(draft.showId, draft.productId, index, "review/ai", body).scriptData(), ReviewScriptAiResult::class.java)
        } ?: api.reviewLiveShowScriptAi(draft.showId, draft.productId, request).scriptData()
        // The AI result replaces the lines and is written to the store at once, so reopening the
        // screen reads the changed lines.
        draft = draft.copy(lines = result.scriptLines)
        store.write(draft)
        showReport(result.review)
    }

    /** The paid context check of the lines against the product's own material; its issues are listed below the lines. */
    private fun contextReview() = run("正在检查商品资料…") {
        val lines = editedLines()
        val api = ApiClient.get()
        val quote = api.billingQuote(CreditQuoteRequest("product_script_review_context", 1)).scriptData()
        findViewById<TextView>(R.id.review_cost).text = "本次消耗 ${quote.expectedCredits} 算力"
        // The body gets its own request_id and the submitted quote before either route uses it.
        val body = versionBody(lines).apply {
            addProperty("request_id", UUID.randomUUID().toString()); add("billing_quote", Gson().toJsonTree(quote.toSubmitted()))
        }
        val result = versionIndex?.let { index ->
            Gson().fromJson(api.scriptVersionAction(draft.showId, draft.productId, index, "review/context", body).scriptData(), ScriptContextReport::class.java)
        } ?: api.reviewLiveShowScriptContext(draft.showId, draft.productId, body).scriptData()
        // The summary replaces run's progress message. The lines and their hit marks are left as
        // they are, because this check returns no per-line report.
        findViewById<TextView>(R.id.review_summary).text = result.summary
        findViewById<LinearLayout>(R.id.review_context_results).apply {
            removeAllViews()
            // Issue indexes are zero-based and shown one-based, so lineIndex 0 reads as 第 1 段.
            result.issues.forEach { addView(TextView(context).apply { text = "第 ${it.lineIndex + 1} 段「${it.excerpt}」：${it.reason}，${it.suggestion}" }) }
        }
    }

    private fun apply() {
        val lines = editedLines()
        draft = draft.copy(lines = lines)
        // The edits are kept in the draft before validation. A validation message stops apply
        // before any network call.
        ScriptReviewPolicy.validation(lines)?.let { findViewById<TextView>(R.id.review_error).text = it; return }
        run("正在应用修改…") {
            val api = ApiClient.get()
            val index = versionIndex
            // A version applies through its review/apply action; without one, the lines are saved
            // to the product draft along with draft.version.
            if (index != null) api.scriptVersionAction(draft.showId, draft.productId, index, "review/apply", versionBody(lines)).scriptData()
            else api.saveLiveShowScriptDraft(draft.showId, draft.productId, SaveLiveShowScriptDraftRequest(lines, draft.version)).scriptData()
            // The stored draft is removed only after the save succeeds, so a failed call leaves it
            // for the next open.
            store.remove(draft.showId, draft.productId, index)
            finishWith(true)
        }
    }

    private fun showReport(result: ScriptReviewReport) {
        report = result
        findViewById<TextView>(R.id.review_summary).text =
            "共 ${result.totalLines} 段 · 通过 ${result.passedLines} 段 · 需修改 ${result.issueLines} 段"
        renderLines()
    }

    /**
     * Returns RESULT_OK even when the user backs out, with applied telling the caller whether
     * lines were saved; a null version index goes back as -1.
     */
    private fun finishWith(applied: Boolean) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PRODUCT_ID, draft.productId)
            .putExtra(EXTRA_VERSION_INDEX, versionIndex ?: -1).putExtra("applied", applied))
        finish()
    }

    companion object {
        private const val EXTRA_SHOW_ID = "show_id"
        private const val EXTRA_PRODUCT_ID = "product_id"
        private const val EXTRA_VERSION_INDEX = "review_version_index"

        fun openIntent(context: Context, showId: String, productId: String): Intent =
            Intent(context, ScriptReviewActivity::class.java).putExtra(EXTRA_SHOW_ID, showId).putExtra(EXTRA_PRODUCT_ID, productId)
    }
}
