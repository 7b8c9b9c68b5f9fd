/*
 * Builds a bottom-navigation shell whose four tab fragments are created on first selection and
 * afterwards only hidden or shown, plus a menu button whose single item logs out and a WebView
 * overlay for binding a Buyin account. The overlay is opened through the BuyinLoginCallback
 * methods, and a non-null buyinLoginSession marks it as open, which also decides what the back
 * press does. On a fresh start (no saved state) the live tab is selected and the user's balance
 * expiry is fetched in the background, with a dialog only when a reminder date comes back.
 */
package com.valnerex.danmaku.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.RefreshRequest
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.live.LiveRuntimeService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 新主界面 —— 承载内嵌百应登录能力 + Fragment 底部导航 Shell。
 *
 * 只负责外壳装配（底部导航、全局 FAB、百应登录 overlay），
 * 各 Tab 的业务 UI 分别下沉到独立的 TabFragment：
 * - [LiveTabFragment]：直播。
 * - [ProductsTabFragment]：商品。
 * - [VoicesTabFragment]：声音。
 * - [ProfileTabFragment]：我的。
 * 切换采用 show/hide 复用已创建的 Fragment。
 */
class MainActivityNew : AppCompatActivity(), BuyinLoginCallback {

    private lateinit var tokenManager: TokenManager
    /**
     * Null means the overlay is closed; at most one session exists at a time because
     * showBuyinLogin returns early while one is set.
     */
    private var buyinLoginSession: BuyinLoginSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new)

        tokenManager = TokenManager(this)

        // 仅在首次创建（非状态恢复）时检查余额到期提醒。
        if (savedInstanceState == null) showBalanceExpirationReminder()

        // 全局 FAB：仅文本入口（退出）
        findViewById<View>(R.id.fab_menu).setOnClickListener { showFabMenu(it) }

        // 底部导航
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Returning true marks the tapped item as selected in the bar.
        bottomNav.setOnItemSelectedListener { item ->
            switchTo(item.itemId)
            true
        }
        // 首次进入选中直播 Tab（触发其创建）
        if (savedInstanceState == null) bottomNav.selectedItemId = R.id.nav_live

        // 百应登录 overlay 打开时优先让其 WebView 后退，无法后退则关闭 overlay；
        // 其余交给系统默认返回。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    buyinLoginSession != null ->
                        if (buyinLoginSession?.goBack() != true) hideBuyinLogin()
                    else -> {
                        // Disabling first makes the re-dispatch fall through to the default back
                        // handling instead of calling this callback again. It is enabled again
                        // afterwards, as the screen may stay (a root task only moves back).
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    /**
     * 拉一次当前用户信息，需要提醒时弹窗告知算力余额到期日。
     * 失败静默忽略。
     */
    private fun showBalanceExpirationReminder() {
        // Runs in lifecycleScope so it is cancelled with the activity; the request runs on the IO
        // dispatcher, and any exception or missing data becomes null and ends the coroutine
        // without a dialog.
        lifecycleScope.launch {
            val me = withContext(Dispatchers.IO) {
                runCatching { ApiClient.get().me().dataOrNull() }.getOrNull()
            } ?: return@launch
            // A null result means no reminder is due; otherwise the returned date is inserted into
            // the dialog text.
            val expiryDate = BalanceExpirationReminder.expiryDateToRemind(me.balanceExpiresAt, Instant.now())
                ?: return@launch
            MaterialAlertDialogBuilder(this@MainActivityNew)
                .setTitle("算力余额即将到期")
                .setMessage("您的算力余额将于 $expiryDate 到期，请及时使用。")
                .setPositiveButton("知道了", null)
                .show()
        }
    }

    /** 切换 Tab：隐藏其它 Tab 的 Fragment，显示已有的或创建目标 Fragment */
    private fun switchTo(tabId: Int) {
        // The tag is built from the menu id with the same pattern as the hide list below, so
        // fragments restored after recreation are found again instead of being added twice.
        val tag = "tab_$tabId"
        val fm = supportFragmentManager
        // Hiding and adding or showing happen in one transaction; commitAllowingStateLoss avoids
        // an exception when this runs after state was saved, at the cost that such a change may
        // not survive recreation.
        fm.beginTransaction().apply {
            // 隐藏其它 Tab 的 Fragment
            listOf(R.id.nav_live, R.id.nav_products, R.id.nav_voices, R.id.nav_profile)
                .map { "tab_$it" }
                .mapNotNull { fm.findFragmentByTag(it) }
                .forEach { if (it.isAdded) hide(it) }

            val existing = fm.findFragmentByTag(tag)
            // For an id outside the four tabs, the return below leaves switchTo before the commit,
            // so the queued hides are discarded and the screen stays unchanged.
            if (existing == null) {
                // 第一次切到该 Tab：创建并 add 到容器
                val newFrag: Fragment = when (tabId) {
                    R.id.nav_live -> LiveTabFragment()
                    R.id.nav_products -> ProductsTabFragment()
                    R.id.nav_voices -> VoicesTabFragment()
                    R.id.nav_profile -> ProfileTabFragment()
                    else -> return
                }
                add(R.id.fragment_container, newFrag, tag)
            } else {
                // 已创建过：直接显示
                show(existing)
            }
        }.commitAllowingStateLoss()
    }

    private fun showFabMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            // Item id 2 is the value the click listener checks for.
            menu.add(0, 2, 0, "🚪 退出登录")
            setOnMenuItemClickListener { item ->
                if (item.itemId == 2) logout()
                true
            }
            show()
        }
    }

    // ================================================================================
    // 内嵌百应登录 WebView overlay
    //
    // 绑定成功后提示账号并关闭 overlay；关闭时调用 session.destroy() 并清空 WebView。
    // ================================================================================

    override fun openBuyinLogin() {
        showBuyinLogin()
    }

    override fun onBuyinAccountBound(accountId: String) {
        Toast.makeText(this, "百应账号已绑定：$accountId", Toast.LENGTH_SHORT).show()
        hideBuyinLogin()
    }

    /**
     * Opening while a session exists does nothing, so one WebView never carries two sessions.
     */
    private fun showBuyinLogin() {
        if (buyinLoginSession != null) return
        val view = findViewById<WebView>(R.id.webview_buyin_login)
        view.visibility = View.VISIBLE
        // The session reports a bound account through this lambda, which shows a toast and closes
        // the overlay.
        buyinLoginSession = BuyinLoginSession(this, view) { accountId -> onBuyinAccountBound(accountId) }
            .also { it.start() }
    }

    /**
     * The session is destroyed but the WebView is kept; loading a blank page clears the old login
     * page so it is not visible the next time the overlay opens.
     */
    private fun hideBuyinLogin() {
        buyinLoginSession?.destroy()
        buyinLoginSession = null
        findViewById<WebView>(R.id.webview_buyin_login).apply {
            loadUrl("about:blank")
            visibility = View.GONE
        }
    }

    // ================================================================================
    // 杂项
    // ================================================================================

    private fun logout() {
        // Server logout errors are swallowed so local logout always continues: tokens are cleared,
        // the float window and live service are stopped, and the login screen replaces this one.
        lifecycleScope.launch {
            try {
                // The server call is made only when a refresh token is stored.
                tokenManager.refreshToken?.let { ApiClient.get().logout(RefreshRequest(it)) }
            } catch (_: Throwable) {}
            tokenManager.clear()
            LiveFloatWindow.dismiss()
            stopService(LiveRuntimeService.detachIntent(this@MainActivityNew))
            startActivity(Intent(this@MainActivityNew, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * Unlike hideBuyinLogin, the WebView itself is destroyed here because the activity will not
     * reuse it.
     */
    override fun onDestroy() {
        buyinLoginSession?.destroy()
        buyinLoginSession = null
        findViewById<WebView>(R.id.webview_buyin_login)?.destroy()
        super.onDestroy()
    }
}
