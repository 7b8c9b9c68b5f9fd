/*
 * Lets the user pick paid orders that are eligible for an invoice, fill in an invoice title, an
 * optional tax number and a recipient email, and submit an invoice application; it also lists
 * earlier applications. load fetches the eligible orders first and then the history, inside a
 * lifecycle coroutine. Each order becomes a checkbox whose toggle edits selectedOrderIds and calls
 * updateTotal, which refreshes the total and the submit button. submitApplication validates the
 * form, sends the request and, on success, clears the form and calls load again. The hint view
 * stays visible until both requests succeed and shows any error.
 */
package com.valnerex.danmaku.ui

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreateInvoiceApplicationRequest
import com.valnerex.danmaku.api.InvoiceApplication
import com.valnerex.danmaku.api.InvoiceEligibleOrder
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import java.util.Locale

class InvoiceApplicationActivity : AppCompatActivity() {
    private lateinit var hint: TextView
    private lateinit var ordersContainer: LinearLayout
    private lateinit var historyContainer: LinearLayout
    private lateinit var total: TextView
    private lateinit var titleType: Spinner
    private lateinit var title: EditText
    private lateinit var taxNumber: EditText
    private lateinit var email: EditText
    private lateinit var submit: MaterialButton

    /**
     * Insertion-ordered, so orderIds in the request follow the order the boxes were checked;
     * re-adding an id is ignored and never counts twice.
     */
    private val selectedOrderIds = linkedSetOf<String>()
    /**
     * Replaced on every load; updateTotal only sums orders found here, so an id absent from this
     * list adds nothing.
     */
    private var eligibleOrders: List<InvoiceEligibleOrder> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_application)

        hint = findViewById(R.id.tv_invoice_hint)
        ordersContainer = findViewById(R.id.ll_invoice_orders)
        historyContainer = findViewById(R.id.ll_invoice_history)
        total = findViewById(R.id.tv_invoice_total)
        titleType = findViewById(R.id.sp_invoice_title_type)
        title = findViewById(R.id.et_invoice_title)
        taxNumber = findViewById(R.id.et_invoice_tax_number)
        email = findViewById(R.id.et_invoice_email)
        submit = findViewById(R.id.btn_submit_invoice)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        titleType.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("个人抬头", "企业抬头")
        )
        // Position 1 is the company title; the tax number field is shown only for it, using the
        // same mapping as submitApplication.
        titleType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                taxNumber.visibility = if (position == 1) View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        submit.setOnClickListener { submitApplication() }
        load()
    }

    private fun load() {
        hint.visibility = View.VISIBLE
        hint.text = "正在加载订单和申请记录…"
        lifecycleScope.launch {
            try {
                val eligible = ApiClient.get().invoiceEligibleOrders()
                // If the orders fail, the history is not requested and the hint keeps showing this
                // message.
                val orderData = eligible.dataOrNull() ?: return@launch setFailure(eligible.apiErrorMessage())
                eligibleOrders = orderData.items
                // Freshly built checkboxes start unchecked, so the selection is cleared to stay in
                // step with them.
                selectedOrderIds.clear()
                renderOrders()

                val applications = ApiClient.get().invoiceApplications()
                // A history failure keeps the rendered orders but leaves the hint visible with the
                // error.
                val historyData = applications.dataOrNull() ?: run {
                    hint.text = "申请记录加载失败：${applications.apiErrorMessage()}"
                    return@launch
                }
                renderHistory(historyData.items)
                hint.visibility = View.GONE
            } catch (e: Exception) {
                hint.text = "加载失败：${e.userFacingError()}"
            }
        }
    }

    private fun setFailure(message: String) {
        hint.text = "订单加载失败：$message"
    }

    private fun renderOrders() {
        ordersContainer.removeAllViews()
        // updateTotal still runs so the total reads ¥0.00 and submit is disabled.
        if (eligibleOrders.isEmpty()) {
            ordersContainer.addView(label("暂无可申请发票的已付款订单"))
            updateTotal()
            return
        }
        eligibleOrders.forEach { order ->
            ordersContainer.addView(CheckBox(this).apply {
                text = "${order.packageName} · ${money(order.amountFen)}"
                setTextColor(getColor(R.color.text_primary))
                // Each listener captures its own order, so toggling one box only touches that
                // order's id.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedOrderIds.add(order.orderId) else selectedOrderIds.remove(order.orderId)
                    updateTotal()
                }
            })
        }
        // The selection was just cleared, so this yields a zero total and a disabled button.
        updateTotal()
    }

    private fun renderHistory(applications: List<InvoiceApplication>) {
        historyContainer.removeAllViews()
        if (applications.isEmpty()) {
            historyContainer.addView(label("暂无申请记录"))
            return
        }
        applications.forEach { application ->
            val orders = application.orders.joinToString("、") { it.packageName }
            val details = buildString {
                append("${titleTypeLabel(application.titleType)}：${application.title}\n")
                append("金额：${money(application.amountFen)}\n")
                append("订单：$orders\n")
                append("收票邮箱：${application.recipientEmail}\n")
                append("状态：${statusLabel(application.status)}")
                // The rejection line is added only when a reason is present and not blank.
                application.rejectionReason?.takeIf { it.isNotBlank() }?.let { append("\n驳回原因：$it") }
            }
            historyContainer.addView(label(details).apply {
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setBackgroundResource(R.drawable.bg_card)
            })
        }
    }

    private fun submitApplication() {
        val orderIds = selectedOrderIds.toList()
        val titleText = title.text.toString().trim()
        val taxText = taxNumber.text.toString().trim()
        val emailText = email.text.toString().trim()
        val type = if (titleType.selectedItemPosition == 1) "company" else "personal"
        // Checks run in order and stop at the first failure, so only one message appears. With no
        // orders and an empty title, only the toast shows.
        when {
            orderIds.isEmpty() -> {
                Toast.makeText(this, "请选择至少一笔订单", Toast.LENGTH_SHORT).show()
                return
            }
            titleText.isEmpty() -> {
                title.error = "请填写发票抬头"
                return
            }
            type == "company" && taxText.isEmpty() -> {
                taxNumber.error = "企业抬头请填写纳税人识别号"
                return
            }
            // The trimmed email must match Android's built-in email pattern.
            !Patterns.EMAIL_ADDRESS.matcher(emailText).matches() -> {
                email.error = "请填写有效的收票邮箱"
                return
            }
        }

        // Disabled while the request runs so the same selection cannot be sent twice.
        submit.isEnabled = false
        lifecycleScope.launch {
            try {
                // The tax number is sent only for a company title with non-blank text; personal
                // applications send null even if the hidden field holds text.
                val response = ApiClient.get().createInvoiceApplication(
                    CreateInvoiceApplicationRequest(orderIds, type, titleText, taxText.takeIf { type == "company" && it.isNotBlank() }, emailText)
                )
                // On failure, the form and selection stay as they are so the user can retry; the
                // finally block re-enables the button.
                if (response.dataOrNull() == null) {
                    Toast.makeText(this@InvoiceApplicationActivity, response.apiErrorMessage(), Toast.LENGTH_LONG).show()
                    return@launch
                }
                Toast.makeText(this@InvoiceApplicationActivity, "发票申请已提交", Toast.LENGTH_SHORT).show()
                title.text.clear()
                taxNumber.text.clear()
                email.text.clear()
                // The submitted orders leave the selection at once; reloading refreshes both the
                // eligible orders and the history.
                selectedOrderIds.clear()
                load()
            } catch (e: Exception) {
                Toast.makeText(this@InvoiceApplicationActivity, e.userFacingError(), Toast.LENGTH_LONG).show()
            } finally {
                // After a success the selection is empty, so the button stays disabled until an
                // order is checked in the reloaded list. After a failure the unchanged selection
                // re-enables it.
                submit.isEnabled = selectedOrderIds.isNotEmpty()
            }
        }
    }

    private fun updateTotal() {
        // Sums in fen. For example, selected orders of 1990 and 500 give 2490, shown as ¥24.90.
        val amount = eligibleOrders.filter { it.orderId in selectedOrderIds }.sumOf { it.amountFen }
        total.text = "申请金额：${money(amount)}"
        submit.isEnabled = selectedOrderIds.isNotEmpty()
    }

    private fun label(value: String): TextView = TextView(this).apply {
        text = value
        setTextColor(getColor(R.color.text_secondary))
        textSize = 13f
    }

    /**
     * Unrecognised statuses are shown as the raw value.
     */
    private fun statusLabel(value: String): String = when (value) {
        "pending" -> "待处理"
        "processing" -> "处理中"
        "issued" -> "已开具"
        "rejected" -> "已驳回"
        else -> value
    }

    /**
     * Any value other than "company" is shown as a personal title.
     */
    private fun titleTypeLabel(value: String): String = if (value == "company") "企业抬头" else "个人抬头"

    /**
     * Divides by 100.0 and keeps two decimals with a US locale, so the separator is always a dot:
     * 5 fen gives ¥0.05.
     */
    private fun money(fen: Int): String = "¥" + String.format(Locale.US, "%.2f", fen / 100.0)

    /**
     * Truncates toward zero. For example, 12 at density 2.75 gives 33 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
