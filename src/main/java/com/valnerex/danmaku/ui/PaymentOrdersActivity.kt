/*
 * Shows the user's payment orders. onCreate binds the views, wires the back button and starts
 * loadOrders, which fetches orders in the background. On error it writes a message to the hint
 * view; on success it passes the visible subset to render. render rebuilds the row list from
 * scratch, using formatTime for dates and statusStyle to colour each badge. The hint view is
 * shared by the loading, error, empty and count messages, so both views must be bound before
 * loadOrders runs.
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
import com.valnerex.danmaku.api.PaymentOrder
import com.valnerex.danmaku.api.PaymentOrderLabels
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.util.cutToMillis
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

class PaymentOrdersActivity : AppCompatActivity() {
  private lateinit var tvHint: TextView
  private lateinit var llOrders: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_payment_orders)
    tvHint = findViewById(R.id.tv_hint)
    llOrders = findViewById(R.id.ll_orders)
    findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
    loadOrders()
  }

  private fun loadOrders() {
    showHint("正在加载订单…")
    // lifecycleScope cancels the request when the activity is destroyed, and its main-thread
    // dispatcher lets the callbacks touch views directly.
    lifecycleScope.launch {
      // Failures reach the hint by two paths: a thrown exception goes to onFailure, while a
      // response that carries no data goes through apiErrorMessage.
      runCatching { ApiClient.get().paymentOrders() }
        .onSuccess { response ->
          val data = response.dataOrNull()
          if (data == null) {
            showHint("加载失败：${response.apiErrorMessage()}")
          } else {
            // Only orders kept by PaymentOrderLabels.visible are passed on, so the count shown by
            // render is for that filtered list, not for data.items.
            render(PaymentOrderLabels.visible(data.items))
          }
        }
        .onFailure { showHint("加载失败：${it.userFacingError()}") }
    }
  }

  private fun render(orders: List<PaymentOrder>) {
    // Clearing first means a repeated call replaces the rows instead of appending to them.
    llOrders.removeAllViews()
    if (orders.isEmpty()) {
      showHint("暂无订单")
      return
    }
    // The hint stays visible above the rows and shows the count.
    showHint("共 ${orders.size} 笔")
    orders.forEachIndexed { index, order ->
      val row = layoutInflater.inflate(R.layout.item_credit_package, llOrders, false)
      row.findViewById<TextView>(R.id.tv_icon).text = "单"
      row.findViewById<TextView>(R.id.tv_name).text = order.packageName
      row.findViewById<TextView>(R.id.tv_subtitle).text =
        "${order.credits} 算力点 · ${PaymentOrderLabels.creditStatus(order.creditStatus)} · ${formatTime(order.createdAt)}"
      row.findViewById<TextView>(R.id.tv_price).text = PaymentOrderLabels.amountText(order.amountFen)
      val badge = row.findViewById<TextView>(R.id.tv_status)
      badge.text = PaymentOrderLabels.paymentStatus(order.paymentStatus)
      val (bg, color) = statusStyle(order.paymentStatus)
      badge.setBackgroundResource(bg)
      badge.setTextColor(ContextCompat.getColor(this, color))
      // The first row keeps its inflated params, and each later row gets a 10dp top gap. For
      // example, at density 2.0 that gap is 20px.
      if (index > 0) {
        row.layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(10) }
      }
      llOrders.addView(row)
    }
  }

  /**
   * The pair holds a drawable id and then a colour resource id. Any status other than the three
   * listed gets the primary style.
   */
  private fun statusStyle(status: String): Pair<Int, Int> = when (status) {
    "paid" -> R.drawable.bg_badge_success to R.color.color_success
    "pending" -> R.drawable.bg_badge_warning to R.color.color_warning
    "closed" -> R.drawable.bg_badge_error to R.color.color_error
    else -> R.drawable.bg_badge_primary to R.color.color_primary
  }

  private fun formatTime(value: String?): String {
    if (value.isNullOrBlank()) return "未记录"
    return runCatching {
      // Only timestamps with milliseconds (finer fractions are cut to them) and a zone designator
      // ("Z" or an offset) parse. Anything else, including a parse exception, shows the raw string.
      val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).apply {
        // An offset or Z in the string overrides this zone. The output formatter uses the device's
        // default zone, so a UTC instant is shown in local time.
        timeZone = TimeZone.getTimeZone("UTC")
      }
      // If parse returns null, the raw string is shown.
      parser.parse(value.cutToMillis())?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(it) } ?: value
    }.getOrDefault(value)
  }

  /**
   * Nothing in this class hides the hint again once it is shown.
   */
  private fun showHint(message: String) {
    tvHint.visibility = View.VISIBLE
    tvHint.text = message
  }

  /**
   * The result is truncated toward zero. For example, 10 at density 2.625 gives 26.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
