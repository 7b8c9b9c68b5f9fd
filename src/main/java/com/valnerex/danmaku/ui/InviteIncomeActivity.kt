package com.valnerex.danmaku.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.InviteIncomeLabels
import com.valnerex.danmaku.api.InviteIncomeSnapshot
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import kotlinx.coroutines.launch

/**
 * Income from invited sellers' spending. There is no withdraw route, so the button stays disabled.
 */
class InviteIncomeActivity : AppCompatActivity() {
    private lateinit var tvHint: TextView
    private lateinit var llItems: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_income)
        tvHint = findViewById(R.id.tv_hint)
        llItems = findViewById(R.id.ll_items)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_withdraw).isEnabled = false
        findViewById<TextView>(R.id.tv_rate_hint).text =
            "一级邀请 ${InviteIncomeLabels.rateLabel("direct")} · 二级邀请 ${InviteIncomeLabels.rateLabel("indirect")}"
        tvHint.text = "正在加载收益…"
        lifecycleScope.launch {
            runCatching { ApiClient.get().inviteIncome() }
                .onSuccess { response ->
                    response.dataOrNull()?.let(::render) ?: run { tvHint.text = "加载失败：${response.apiErrorMessage()}" }
                }
                .onFailure { tvHint.text = "加载失败：${it.userFacingError()}" }
        }
    }

    private fun render(snapshot: InviteIncomeSnapshot) {
        findViewById<TextView>(R.id.tv_available).text = InviteIncomeLabels.amountText(snapshot.availableFen)
        findViewById<TextView>(R.id.tv_summary).text =
            "累计 ${InviteIncomeLabels.amountText(snapshot.totalFen)} · 已提现 ${InviteIncomeLabels.amountText(snapshot.withdrawnFen)}"
        llItems.removeAllViews()
        tvHint.text = if (snapshot.items.isEmpty()) "暂无收益" else "共 ${snapshot.items.size} 笔"
        snapshot.items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_credit_package, llItems, false)
            row.findViewById<TextView>(R.id.tv_icon).text = "收"
            row.findViewById<TextView>(R.id.tv_name).text = item.displayName
            row.findViewById<TextView>(R.id.tv_subtitle).text = InviteIncomeLabels.subtitle(item)
            row.findViewById<TextView>(R.id.tv_price).text = InviteIncomeLabels.incomeText(item.incomeFen)
            row.findViewById<TextView>(R.id.tv_status).text = InviteIncomeLabels.statusLabel(item.status)
            llItems.addView(row)
        }
    }
}
