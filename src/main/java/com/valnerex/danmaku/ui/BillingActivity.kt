package com.valnerex.danmaku.ui

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.valnerex.danmaku.R
import com.valnerex.danmaku.billing.BillingBalanceEvents
import com.valnerex.danmaku.billing.BillingPresentation
import com.valnerex.danmaku.billing.BillingProtocol
import com.valnerex.danmaku.billing.BillingV2
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The credit ledger: balance, daily summary and ledger pages filtered by day and scene. The loads
 * themselves live in BillingActivityLoadDaily / BillingActivityLoadLedger.
 */
class BillingActivity : AppCompatActivity() {
    internal var dailyGeneration = 0
    internal var ledgerGeneration = 0
    internal var dailyNet: String? = null
    internal var loading = false
    internal var entries: List<JsonObject> = emptyList()
    internal var cursor: String? = null
    internal var lastLedgerBalance: String? = null
    internal var ledgerLoaded = false
    internal var stale = false
    internal var loadError: String? = null
    private var date = ""
    private var scene = ""
    private var scenes: List<JsonObject> = emptyList()
    private var balanceEvents: BillingBalanceEvents? = null
    private lateinit var header: View
    private lateinit var adapter: BillingLedgerAdapter

    private val owner: String get() = BillingV2.currentUser().orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        val list = findViewById<RecyclerView>(R.id.billing_list)
        list.layoutManager = LinearLayoutManager(this)
        header = layoutInflater.inflate(R.layout.view_billing_header, list, false)
        adapter = BillingLedgerAdapter(header, OpenLedgerDetails(this)) { more() }
        list.adapter = adapter
        findViewById<View>(R.id.billing_back).setOnClickListener { finish() }
        findViewById<View>(R.id.billing_refresh).setOnClickListener { refresh() }
        header.findViewById<View>(R.id.billing_recharge).setOnClickListener {
            startActivity(Intent(this, CreditPackagesActivity::class.java))
        }
        val daily = header.findViewById<View>(R.id.billing_daily_content)
        header.findViewById<View>(R.id.billing_daily_toggle).setOnClickListener {
            daily.visibility = if (daily.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        header.findViewById<View>(R.id.billing_today).setOnClickListener { filterDate(BillingPresentation.today()) }
        header.findViewById<View>(R.id.billing_yesterday).setOnClickListener { filterDate(BillingPresentation.today(-1)) }
        header.findViewById<View>(R.id.billing_all).setOnClickListener { filterDate("") }
        header.findViewById<View>(R.id.billing_date).setOnClickListener { pickDate() }
        header.findViewById<View>(R.id.billing_scene).setOnClickListener { pickScene() }
        refresh()
    }

    override fun onStart() {
        super.onStart()
        balanceEvents = BillingBalanceEvents(lifecycleScope) { renderBalance() }.also { it.start() }
    }

    override fun onStop() {
        balanceEvents?.close()
        balanceEvents = null
        super.onStop()
    }

    internal fun visibleTo(owner: String): Boolean = owner == this.owner && !isDestroyed

    private fun refresh() {
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchCatalog() } }
                .onSuccess { catalog -> scenes = catalog.getAsJsonArray("scenes")?.map { it.asJsonObject }.orEmpty() }
            runCatching { withContext(Dispatchers.IO) { fetchBalance() } }
                .onSuccess { BillingV2.acceptBalance(it) }
            renderBalance()
            loadDaily()
            loadLedger(append = false)
        }
    }

    internal fun loadDaily() {
        val content = header.findViewById<LinearLayout>(R.id.billing_daily_content)
        lifecycleScope.launch { loadDailyInto(++dailyGeneration, owner, content, date) }
    }

    private fun loadLedger(append: Boolean) {
        loading = true
        loadError = null
        renderLedger()
        val generation = ++ledgerGeneration
        val balanceAtStart = BillingV2.balance.orEmpty()
        lifecycleScope.launch {
            loadLedgerInto(generation, owner, append, balanceAtStart, date, scene, if (append) cursor else null)
        }
    }

    /** The footer: the next page, or the first one again after a failure. */
    private fun more() = loadLedger(append = ledgerLoaded && loadError == null && cursor != null)

    private fun filterDate(value: String) {
        date = value
        loadDaily()
        loadLedger(append = false)
    }

    private fun pickDate() {
        val (year, month, day) = BillingPresentation.today().split('-').map { it.toInt() }
        DatePickerDialog(this, { _, y, m, d ->
            filterDate(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
        }, year, month - 1, day).show()
    }

    private fun pickScene() {
        val codes = listOf("") + scenes.map { BillingPresentation.value(it, "code") }
        val labels = codes.map { code ->
            scenes.firstOrNull { BillingPresentation.value(it, "code") == code }?.let { BillingPresentation.value(it, "label") }
                ?: BillingProtocol.sceneLabel(code)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.billing_scenes)
            .setItems(labels.toTypedArray()) { _, which ->
                scene = codes[which]
                header.findViewById<TextView>(R.id.billing_scene).text = labels[which]
                loadLedger(append = false)
            }
            .show()
    }

    private fun renderBalance() {
        val balance = BillingV2.balance
        header.findViewById<TextView>(R.id.billing_balance).text = balance?.let(BillingPresentation::compact) ?: "—"
        header.findViewById<TextView>(R.id.billing_balance_status).text =
            if (balance == null) "余额暂不可用" else "更新于 ${BillingPresentation.clock()}"
        renderNotice()
    }

    internal fun renderDailyToggle() {
        header.findViewById<TextView>(R.id.billing_daily_toggle).text =
            getString(R.string.billing_daily) + (dailyNet?.let { " · 净支出 $it 算力" } ?: "")
    }

    /** The stale notice: the balance changed after the ledger's first page was read. */
    internal fun renderNotice() {
        header.findViewById<TextView>(R.id.billing_notice).visibility =
            if (ledgerLoaded && (stale || lastLedgerBalance != BillingV2.balance.orEmpty())) View.VISIBLE else View.GONE
    }

    internal fun renderLedger() {
        val error = loadError
        val status = when {
            loading -> "正在加载消费记录…"
            error != null -> error
            entries.isEmpty() -> "暂无消费记录"
            cursor != null -> "已显示 ${entries.size} 条"
            else -> "没有更多记录了"
        }
        val action = when {
            loading -> null
            error != null -> "重试"
            cursor != null -> "加载更多"
            else -> null
        }
        adapter.display(entries, status, action, loading)
    }

    internal fun label(parent: LinearLayout, text: String, secondary: Boolean = false, bold: Boolean = false) {
        parent.addView(TextView(this).apply {
            this.text = text
            textSize = if (secondary) 12f else 14f
            setTextColor(ContextCompat.getColor(context, if (secondary) R.color.billing_secondary else R.color.billing_text))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        })
    }

    internal fun action(parent: LinearLayout, text: String, onClick: () -> Unit) {
        parent.addView(MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            this.text = text
            setOnClickListener { onClick() }
        })
    }

    /** One entry in full: scene, amounts, usage and time. */
    internal fun details(value: JsonObject) {
        val lines = listOf(
            "金额：${BillingPresentation.signed(BillingPresentation.value(value, "amount_delta"))} 算力",
            "精确金额：${runCatching { BillingPresentation.exact(BillingPresentation.value(value, "amount_delta")) }.getOrDefault("未记录")}",
            "余额：${BillingPresentation.compact(BillingPresentation.value(value, "balance_after"))}",
            "用量：${BillingPresentation.quantity(value)}",
            "时间：${BillingPresentation.timestamp(BillingPresentation.value(value, "created_at"))}",
            "流水号：${BillingPresentation.value(value, "id")}",
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(BillingPresentation.title(value))
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton("关闭", null)
            .show()
    }
}
