/*
 * Shows a screen that lists a user's invitees in two groups, direct and second-level, fetched once
 * from the API. onCreate binds the views and calls loadInvitees, which runs the request in a
 * lifecycle-bound coroutine. A thrown error or a response without data ends in a failure hint;
 * otherwise render rebuilds the list. The single hint text view serves as the status line for
 * loading, errors, the empty case and the counts.
 */
package com.valnerex.danmaku.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.Invitee
import com.valnerex.danmaku.api.InviteeLabels
import com.valnerex.danmaku.api.InviteeTree
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError

import kotlinx.coroutines.launch

/** 邀请树页面：展示下级和下下级用户。 */
class InviteesActivity : AppCompatActivity() {

    private lateinit var tvHint: TextView
    private lateinit var llInvitees: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitees)
        tvHint = findViewById(R.id.tv_hint)
        llInvitees = findViewById(R.id.ll_invitees)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        loadInvitees()
    }

    private fun loadInvitees() {
        showHint("正在加载…")
        // Rows from any earlier result are cleared before the request, so only the loading hint
        // shows while waiting.
        llInvitees.removeAllViews()
        lifecycleScope.launch {
            // runCatching turns an exception from the call into the onFailure branch below, so it
            // shows as a hint instead of escaping the coroutine.
            val result = runCatching { ApiClient.get().invitees() }
            result.onSuccess { response ->
                val data = response.dataOrNull()
                // A reply that arrives but carries no data is reported with the API's own error
                // message, not the exception text.
                if (data == null) showHint("加载失败：${response.apiErrorMessage()}") else render(data)
            }.onFailure { showHint("加载失败：${it.userFacingError()}") }
        }
    }

    private fun render(tree: InviteeTree) {
        llInvitees.removeAllViews()
        // When both lists are empty, only one hint is shown and no section headers are added.
        if (tree.direct.isEmpty() && tree.indirect.isEmpty()) {
            showHint("暂无下级")
            return
        }
        // With 3 direct and 0 indirect invitees, the hint shows the counts 3 and 0, and the second
        // section falls through to its empty text.
        showHint("下级 ${tree.direct.size} 人 · 下下级 ${tree.indirect.size} 人")
        addSection("下级", tree.direct, "暂无下级")
        addSection("下下级", tree.indirect, "暂无下下级")
    }

    private fun addSection(title: String, rows: List<Invitee>, emptyText: String) {
        TextView(this).apply {
            text = title
            setTextColor(ContextCompat.getColor(this@InviteesActivity, R.color.text_secondary))
            textSize = 13f
            // The first header added to an empty container gets no top padding; every later header
            // gets 16dp to separate it from the section above.
            setPadding(0, if (llInvitees.childCount == 0) 0 else dp(16), 0, dp(8))
        }.let(llInvitees::addView)

        if (rows.isEmpty()) {
            TextView(this).apply {
                text = emptyText
                setTextColor(ContextCompat.getColor(this@InviteesActivity, R.color.text_secondary))
                textSize = 13f
            }.let(llInvitees::addView)
            return
        }

        rows.forEachIndexed { index, invitee ->
            val view = layoutInflater.inflate(R.layout.item_invitee, llInvitees, false)
            val name = InviteeLabels.displayName(invitee.nickname, invitee.mobile)
            // The icon shows the first character of the display name, with a fixed fallback
            // character when the name is empty.
            view.findViewById<TextView>(R.id.tv_icon).text = name.take(1).ifEmpty { "人" }
            view.findViewById<TextView>(R.id.tv_name).text = name
            view.findViewById<TextView>(R.id.tv_subtitle).text = InviteeLabels.subtitle(invitee)
            view.findViewById<TextView>(R.id.tv_status).apply {
                text = InviteeLabels.status(invitee.status)
                val (background, color) = statusStyle(invitee.status)
                setBackgroundResource(background)
                setTextColor(ContextCompat.getColor(this@InviteesActivity, color))
            }
            // The first row keeps the params from inflation; each later row gets new params with a
            // 10dp top margin.
            if (index > 0) {
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(10) }
            }
            llInvitees.addView(view)
        }
    }

    /** Badge background and text color for an invitee status. */
    private fun statusStyle(status: String?): Pair<Int, Int> = when (status) {
        "active" -> R.drawable.bg_badge_success to R.color.color_success
        "disabled" -> R.drawable.bg_badge_error to R.color.color_error
        else -> R.drawable.bg_badge_primary to R.color.color_primary
    }

    private fun showHint(message: String) {
        tvHint.visibility = View.VISIBLE
        tvHint.text = message
    }

    /**
     * The result is truncated, so 16 at a density of 2.75 gives 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
