/*
 * Shows three fixed credit plans and pairs each one with a server package that has the same price
 * and the same credit count. A card can be bought only when such a package exists. Buying creates
 * an order using a request id, gets a payment URL, opens it in a browser tab, and then polls the
 * order until it is credited, closed or not found. The "pending_payment" preferences hold the
 * create-request keys and the pending order id across attempts and process restarts. This lets
 * onResume and the return deep link pick up polling again.
 */
package com.valnerex.danmaku.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreatePaymentOrderRequest
import com.valnerex.danmaku.api.PaymentOrder
import com.valnerex.danmaku.api.PaymentPackage
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CreditPackagesActivity : AppCompatActivity() {
    companion object {
        /**
         * Default selection. It must equal some plan's priceYuan, because renderPackages looks the
         * plan up with first(), which throws when nothing matches.
         */
        private const val RECOMMENDED_PRICE_YUAN = 200
        /**
         * Holds the order awaiting confirmation. It is removed when the order is credited, closed,
         * or returns 404.
         */
        private const val KEY_ORDER_ID = "order_id"
        /**
         * These three keys record an in-flight create request, so a retry for the same package id
         * and version sends the same request id. They are removed once the create call returns
         * data.
         */
        private const val KEY_CREATE_REQUEST_ID = "create_request_id"
        private const val KEY_CREATE_PACKAGE = "create_package_id"
        private const val KEY_CREATE_VERSION = "create_package_version"

        /**
         * These are display data only. A card maps to a loaded package when priceFen equals
         * priceYuan * 100 and the credits match. For example, the 200 plan needs priceFen 20000
         * and 31500 credits.
         */
        private val plans = listOf(
            DisplayPlan(100, 15_000, 83, "1.20", "新客首单、个人主播、第二个号"),
            DisplayPlan(200, 31_500, 175, "1.14", "电商卖家单店、实体店日常", bonusText = "含赠 5%", recommended = true),
            DisplayPlan(300, 49_500, 275, "1.09", "日播 5 小时以上的稳定号", bonusText = "含赠 10%")
        )
    }

    private data class DisplayPlan(
        val priceYuan: Int,
        val credits: Int,
        val hours: Int,
        val unitPrice: String,
        val audience: String,
        val bonusText: String? = null,
        val recommended: Boolean = false
    )

    private lateinit var tvHint: TextView
    private lateinit var llGroups: LinearLayout
    private lateinit var btnBuy: MaterialButton
    /**
     * Stays empty until loadPackages succeeds. Until then no card matches a package and the buy
     * button stays disabled.
     */
    private var packages: List<PaymentPackage> = emptyList()
    /**
     * Recomputed on every render from selectedPrice and packages, so it can become null after a
     * reload.
     */
    private var selected: PaymentPackage? = null
    private var selectedPrice: Int = RECOMMENDED_PRICE_YUAN
    /**
     * pollOrder starts a new poll only when this job is not active.
     */
    private var pollJob: Job? = null
    /**
     * Persisted, so a pending order or create request outlives the activity.
     */
    private val pendingStore by lazy { getSharedPreferences("pending_payment", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_packages)
        findViewById<TextView>(R.id.tv_top_title).text = "Giraffe AI"
        tvHint = findViewById(R.id.tv_hint)
        llGroups = findViewById(R.id.ll_groups)
        btnBuy = findViewById(R.id.btn_buy)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.ll_filters).visibility = View.GONE
        btnBuy.isEnabled = false
        btnBuy.setOnClickListener { selected?.let { startPayment(it) } }

        // Renders once with no packages so the cards appear at once with buying disabled.
        // loadPackages renders again when data arrives.
        renderPackages()
        loadPackages()
        // Handles a launch that came straight from the payment return link.
        handleReturnIntent(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the return link, not the
        // original launch.
        setIntent(intent)
        handleReturnIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Resumes polling after the user comes back from the payment page. If handleReturnIntent
        // already started a poll, pollOrder returns early.
        pendingStore.getString(KEY_ORDER_ID, null)?.let { pollOrder(it) }
    }

    override fun onDestroy() {
        pollJob?.cancel()
        super.onDestroy()
    }

    private fun loadPackages() {
        tvHint.visibility = View.GONE
        lifecycleScope.launch {
            runCatching { ApiClient.get().creditPackages() }
                .onSuccess {
                    // Error responses show the server message, and thrown exceptions show
                    // userFacingError. Either way packages keeps its previous value.
                    val loaded = it.dataOrNull()
                    if (loaded == null) {
                        showHint("加载失败：${it.apiErrorMessage()}")
                    } else {
                        packages = loaded
                        tvHint.visibility = View.GONE
                        renderPackages()
                    }
                }
                .onFailure { e ->
                    showHint("加载失败：${e.userFacingError()}")
                }
        }
    }

    private fun renderPackages() {
        // Rebuilds every card from scratch, so each render reflects the current selectedPrice and
        // packages.
        llGroups.removeAllViews()
        val groupView = layoutInflater.inflate(R.layout.item_credit_package_group, llGroups, false)
        val plansContainer = groupView.findViewById<LinearLayout>(R.id.ll_plan_cards)

        plans.forEachIndexed { i, plan ->
            val item = layoutInflater.inflate(R.layout.item_credit_package_card, plansContainer, false)
            val paymentPackage = packages.firstOrNull { it.priceFen == plan.priceYuan * 100 && it.credits == plan.credits }
            // Highlighting follows the price, not the package, so a plan with no matching package
            // can still look selected.
            val isSelected = selectedPrice == plan.priceYuan

            item.background = getDrawable(
                if (isSelected) R.drawable.bg_package_recommended else R.drawable.bg_card
            )

            val tvPrice = item.findViewById<TextView>(R.id.tv_price)
            tvPrice.text = "¥${plan.priceYuan}"
            tvPrice.setTextColor(getColor(if (isSelected) R.color.text_on_dark else R.color.text_primary))

            val tvRecommend = item.findViewById<TextView>(R.id.tv_recommend)
            tvRecommend.visibility = if (plan.recommended) View.VISIBLE else View.GONE

            val tvRadio = item.findViewById<TextView>(R.id.tv_radio)
            tvRadio.text = if (isSelected) "✓" else ""
            tvRadio.setTextColor(getColor(if (isSelected) R.color.color_primary else R.color.text_tertiary))
            tvRadio.setBackgroundResource(
                if (isSelected) R.drawable.bg_package_radio_selected else R.drawable.bg_package_radio
            )

            item.findViewById<TextView>(R.id.tv_credits).text = "${formatCredits(plan.credits)} 算力"
            item.findViewById<TextView>(R.id.tv_hours).text = "${plan.hours} 小时"
            item.findViewById<TextView>(R.id.tv_unit_price).text = "${plan.unitPrice} 元/小时"
            item.findViewById<TextView>(R.id.tv_audience).text = plan.audience

            val tvBonus = item.findViewById<TextView>(R.id.tv_bonus)
            tvBonus.text = plan.bonusText ?: ""
            tvBonus.visibility = if (plan.bonusText != null) View.VISIBLE else View.GONE

            listOf(R.id.iv_credits, R.id.iv_hours, R.id.iv_unit_price, R.id.iv_audience).forEach { id ->
                item.findViewById<ImageView>(id).setColorFilter(getColor(R.color.color_primary))
            }

            // Sets selection state, then re-renders. The trailing block of renderPackages
            // recomputes selected and the button the same way.
            item.setOnClickListener {
                selectedPrice = plan.priceYuan
                selected = paymentPackage
                btnBuy.isEnabled = paymentPackage != null
                btnBuy.text = if (paymentPackage != null) "立即充值 · ¥${plan.priceYuan}" else "暂不可购买"
                renderPackages()
            }

            // Only cards after the first get a top margin. With density 2.0, dp(9) gives 18 px.
            if (i > 0) {
                item.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(9) }
            }
            plansContainer.addView(item)
        }

        llGroups.addView(groupView)

        // first() cannot fail as long as selectedPrice comes only from plans or the default.
        val selectedPlan = plans.first { it.priceYuan == selectedPrice }
        selected = packages.firstOrNull {
            it.priceFen == selectedPlan.priceYuan * 100 && it.credits == selectedPlan.credits
        }
        btnBuy.isEnabled = selected != null
        btnBuy.text = if (selected != null) "立即充值 · ¥$selectedPrice" else "暂不可购买"
    }

    private fun startPayment(pkg: PaymentPackage) {
        // Blocks a double submit. The button is re-enabled only in the failure branch.
        btnBuy.isEnabled = false
        showHint("正在创建支付订单…")
        lifecycleScope.launch {
            try {
                // Reuse the stored request id when retrying the same package version
                val samePending = pendingStore.getString(KEY_CREATE_PACKAGE, null) == pkg.id &&
                    pendingStore.getInt(KEY_CREATE_VERSION, -1) == pkg.version
                // Retrying the same package id and version reuses the stored id. A different
                // package or version, or a missing stored id, gets a fresh UUID.
                val requestId = if (samePending) {
                    pendingStore.getString(KEY_CREATE_REQUEST_ID, null) ?: UUID.randomUUID().toString()
                } else {
                    UUID.randomUUID().toString()
                }
                // Saved before the network call so a failure or crash mid-request leaves the id
                // available for the retry.
                pendingStore.edit()
                    .putString(KEY_CREATE_REQUEST_ID, requestId)
                    .putString(KEY_CREATE_PACKAGE, pkg.id)
                    .putInt(KEY_CREATE_VERSION, pkg.version)
                    .apply()

                val createdResponse = ApiClient.get().createPaymentOrder(
                    CreatePaymentOrderRequest(pkg.id, pkg.version, requestId)
                )
                // error() throws IllegalStateException, which the catch below turns into a hint.
                // The create keys stay stored, so the next attempt reuses the request id.
                val created = createdResponse.dataOrNull() ?: error(createdResponse.apiErrorMessage())
                // Cleared once an order exists, so the next purchase starts a new request id.
                pendingStore.edit()
                    .remove(KEY_CREATE_REQUEST_ID)
                    .remove(KEY_CREATE_PACKAGE)
                    .remove(KEY_CREATE_VERSION)
                    .apply()

                val payResponse = ApiClient.get().createPaymentUrl(created.orderId)
                val paying = payResponse.dataOrNull() ?: error(payResponse.apiErrorMessage())
                val url = paying.payUrl ?: error("支付链接为空")
                // The order id is stored only after a pay URL was obtained. An earlier failure
                // leaves no pending order for onResume to poll.
                pendingStore.edit().putString(KEY_ORDER_ID, created.orderId).apply()
                showHint("请在支付宝完成支付，返回后会自动确认到账")
                openPaymentUrl(url)
            } catch (e: Exception) {
                showHint("发起支付失败：${e.userFacingError()}")
                // Re-enables from the current selection, which a re-render may have changed
                // meanwhile.
                btnBuy.isEnabled = selected != null
            }
        }
    }

    private fun openPaymentUrl(url: String) {
        val uri = Uri.parse(url)
        try {
            // If the Custom Tabs launch throws, the URL is handed to any app that handles
            // ACTION_VIEW.
            CustomTabsIntent.Builder().build().launchUrl(this, uri)
        } catch (_: Throwable) {
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri))
        }
    }

    private fun handleReturnIntent(intent: android.content.Intent?) {
        // Only valnerex-scheme links are handled; a blank order_id is ignored.
        if (intent?.data?.scheme != "valnerex") return
        val orderId = intent.data?.getQueryParameter("order_id")
        if (!orderId.isNullOrBlank()) {
            pendingStore.edit().putString(KEY_ORDER_ID, orderId).apply()
            pollOrder(orderId)
        }
    }

    private fun pollOrder(orderId: String) {
        // Prevents parallel polls when onCreate, onResume and onNewIntent each call this.
        if (pollJob?.isActive == true) return
        pollJob = lifecycleScope.launch {
            showHint("正在确认支付结果…")
            // Up to 15 checks about 2 s apart. A sync request runs on attempts 0, 3, 6, 9 and 12,
            // and its result and failures are ignored.
            repeat(15) { attempt ->
                if (attempt % 3 == 0) runCatching { ApiClient.get().syncPaymentOrder(orderId) }
                // Network exceptions become null and count as not yet final, so the loop keeps
                // trying.
                val response = runCatching { ApiClient.get().paymentOrder(orderId) }.getOrNull()
                val order = response?.dataOrNull()
                if (order != null && handleOrderState(order)) return@launch
                // Only a 404 stops polling early with the order cleared. Other error codes are
                // retried.
                if (response?.code() == 404) {
                    pendingStore.edit().remove(KEY_ORDER_ID).apply()
                    showHint("待支付订单不存在或不属于当前账号")
                    return@launch
                }
                delay(2_000)
            }
            // The order id stays stored here, so a later onResume polls again.
            showHint("支付结果仍在确认中，稍后返回此页面可继续查询")
        }
    }

    /**
     * Returns true for a final state, which stops pollOrder. Credited is checked first, so an
     * order that is both paid and credited ends polling.
     */
    private fun handleOrderState(order: PaymentOrder): Boolean {
        return when {
            order.creditStatus == "credited" -> {
                pendingStore.edit().remove(KEY_ORDER_ID).apply()
                showHint("支付成功，${order.credits} 算力点已到账")
                Toast.makeText(this, "算力已到账", Toast.LENGTH_LONG).show()
                true
            }
            // Paid but not yet credited keeps polling and keeps the stored order id.
            order.paymentStatus == "paid" -> {
                showHint("支付成功，算力正在到账，请稍候…")
                false
            }
            order.paymentStatus == "closed" -> {
                pendingStore.edit().remove(KEY_ORDER_ID).apply()
                showHint("订单已关闭，请重新购买")
                true
            }
            else -> false
        }
    }

    private fun showHint(message: String) {
        tvHint.visibility = View.VISIBLE
        tvHint.text = message
    }

    /**
     * Uses Chinese locale grouping, so 31500 is shown as "31,500".
     */
    private fun formatCredits(credits: Int): String =
        NumberFormat.getIntegerInstance(Locale.CHINA).format(credits)

    /**
     * Truncates toward zero, so 9 at density 1.5 gives 13 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
