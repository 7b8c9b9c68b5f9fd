/*
 * Drives the app's shell screens under Robolectric against the services in the stubs package. It
 * covers sign-in, registration, the main screen's tabs, logout, the update download, the shop
 * login overlay and the credits reminder. Each test first sets server state through signIn, the
 * Stub objects or ApiClient, then builds an activity and clicks its views. Replies arrive
 * asynchronously, so every check that depends on one is wrapped in waitFor. Outcomes are read from
 * the activity started next, from dialogs and toasts caught by Robolectric's shadows, and from the
 * session stored by TokenManager.
 */
package com.valnerex.danmaku.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valnerex.danmaku.R
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreateLiveShowRequest
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.await
import com.valnerex.danmaku.paidOrder
import com.valnerex.danmaku.recreateView
import com.valnerex.danmaku.signIn
import com.valnerex.danmaku.standIn
import com.valnerex.danmaku.tap
import com.valnerex.danmaku.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubAccounts
import stubs.StubShows

class ShellTest : StandInTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the launcher and waits until the update check has handed over. */
    private fun launcher(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Either the login button gets its listener (the form is ready) or an activity start is
        // recorded (a saved session went straight on), so this waits for whichever comes first.
        waitFor { login.findViewById<View>(R.id.btn_login).hasOnClickListeners() || shadowOf(login).peekNextStartedActivity() != null }
        return login
    }

    /**
     * Waits for a start to be recorded, then takes it with nextStartedActivity, which removes it,
     * unlike peek; a second call in the same test therefore sees only later starts.
     */
    private fun started(activity: android.app.Activity): Intent? {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun loginNeedsConsentThenOpensTheMainScreen() {
        // The test relies on signIn leaving this account known to the server with the password
        // secret1.
        signIn("13930000001")
        // Clearing the local session makes the launcher show the form instead of opening the main
        // screen directly.
        TokenManager(app).clear()
        val login = launcher()
        // The joined string is empty only when both fields are empty, so no saved mobile or
        // password is prefilled.
        assertEquals("", text(login, R.id.et_mobile) + text(login, R.id.et_password))
        login.findViewById<EditText>(R.id.et_mobile).setText("13930000001")
        login.findViewById<EditText>(R.id.et_password).setText("secret1")
        // Without the consent box ticked, the login is refused on the spot and the status names
        // the user agreement.
        login.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(text(login, R.id.tv_status).contains("《用户协议》"))

        login.findViewById<CheckBox>(R.id.cb_login_consent).isChecked = true
        // A wrong password gets the server's refusal, which the screen shows after its own "登录失败:
        // " prefix.
        login.findViewById<EditText>(R.id.et_password).setText("wrong1")
        login.findViewById<View>(R.id.btn_login).performClick()
        waitFor { text(login, R.id.tv_status) == "登录失败: 手机号或密码错误" }
        login.findViewById<EditText>(R.id.et_password).setText("secret1")
        login.findViewById<View>(R.id.btn_login).performClick()
        // started consumes the start, so this checks the only activity launched after the correct
        // password.
        assertEquals(MainActivityNew::class.java.name, started(login)!!.component!!.className)
        assertEquals("13930000001", TokenManager(app).getMobile())
    }

    @Test
    fun registerWithSmsCodeIdentityAndInviteCode() {
        TokenManager(app).clear()
        val login = launcher()
        // Switches the form to its register tab, whose fields are used below.
        login.findViewById<View>(R.id.tab_register).performClick()
        login.findViewById<EditText>(R.id.et_mobile_reg).setText("13930000002")
        login.findViewById<CheckBox>(R.id.cb_register_consent).isChecked = true
        login.findViewById<View>(R.id.btn_send_sms).performClick()
        // The reply is handled (cooldown started) before register can re-enable the button.
        waitFor { text(login, R.id.tv_status) == "验证码已发送" }
        // Uses the code the SMS route saved for this mobile, because the route only accepts that
        // code.
        login.findViewById<EditText>(R.id.et_sms_code).setText(standIn { StubAccounts.smsCodes.getValue("13930000002") })
        login.findViewById<EditText>(R.id.et_password_reg).setText("secret1")
        login.findViewById<EditText>(R.id.et_nickname).setText("新店主")
        login.findViewById<View>(R.id.et_business_identity).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The list may not be laid out, so getChildAt(0) can be null and the list view itself is
        // passed as the clicked view; position 1 picks the second identity.
        picker.listView.performItemClick(picker.listView.getChildAt(0) ?: picker.listView, 1, 1L)
        // A refused register leaves the SMS button to its cooldown.
        login.findViewById<EditText>(R.id.et_invite_code).setText("NOPE")
        login.findViewById<View>(R.id.btn_register).performClick()
        waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "注册失败: 邀请码无效" }
        // The button is still disabled after the refusal because the cooldown started by the send
        // reply is still running.
        assertEquals(false, login.findViewById<View>(R.id.btn_send_sms).isEnabled)
        // OPERATOR_INVITE_CODE belongs to the operator account the accounts service seeds, so this
        // code is accepted.
        login.findViewById<EditText>(R.id.et_invite_code).setText(StubAccounts.OPERATOR_INVITE_CODE)
        login.findViewById<View>(R.id.btn_register).performClick()
        assertEquals(MainActivityNew::class.java.name, started(login)!!.component!!.className)
        // The nickname entered in the form is the one stored with the new session.
        assertEquals("新店主", TokenManager(app).getNickname())
    }

    @Test
    fun aSavedSessionOpensTheMainScreenDirectly() {
        signIn("13930000003")
        // signIn without a clear leaves a saved session, so launcher returns as soon as the main
        // screen is started.
        val login = launcher()
        assertEquals(MainActivityNew::class.java.name, started(login)!!.component!!.className)
    }

    @Test
    fun tabsShowShowsAndProfileAndLogoutReturnsToSignIn() {
        signIn("13930000004", nickname = "老店")
        // The two shows are created through the API before the screen opens, so the first list
        // load returns both.
        listOf("早场", "晚场").forEach { await { ApiClient.get().createLiveShow(CreateLiveShowRequest(it)) } }
        val main = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        waitFor { main.supportFragmentManager.fragments.any { it is LiveTabFragment } }
        val live = main.supportFragmentManager.fragments.filterIsInstance<LiveTabFragment>().single()
        val shows = live.requireView().findViewById<ListView>(R.id.lv_shows)
        waitFor { shows.adapter?.count == 2 }
        // Builds the first row's view and opens its more menu; the first menu item, once its
        // dialog is confirmed, removes that show.
        shows.adapter.getView(0, null, shows).findViewById<View>(R.id.btn_show_more).performClick()
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        (ShadowDialog.getLatestDialog() as AlertDialog).tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { shows.adapter?.count == 1 }
        // Rebuilding the fragment's view reloads the list, which must still hold a single show.
        live.recreateView()
        val again = live.requireView().findViewById<ListView>(R.id.lv_shows)
        waitFor { again.adapter?.count == 1 }
        // Tapping a row opens that show's console.
        again.performItemClick(again.adapter.getView(0, null, again), 0, 0L)
        assertEquals(ShowConsoleActivity::class.java.name, started(main)!!.component!!.className)

        // Selecting the profile item adds ProfileTabFragment; the live tab stays in the fragment
        // manager, only hidden.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_profile
        waitFor { main.supportFragmentManager.fragments.any { it is ProfileTabFragment } }
        val profile = main.supportFragmentManager.fragments.filterIsInstance<ProfileTabFragment>().single()
        val view = (profile as Fragment).requireView()
        // The invite code is only checked as non-blank because the server generates it.
        waitFor { view.findViewById<TextView>(R.id.tv_nickname).text == "老店" && view.findViewById<TextView>(R.id.tv_invite_code).text.isNotBlank() }
        assertTrue(live.isHidden)

        view.findViewById<View>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).tap(DialogInterface.BUTTON_POSITIVE)
        // Confirming logout goes back to LoginActivity and removes the stored access token.
        assertEquals(LoginActivity::class.java.name, started(main)!!.component!!.className)
        assertNull(TokenManager(app).getAccessToken())
        // Logout does not touch server data: exactly one of the two titles remains, the other
        // having been removed by the menu action above.
        assertEquals(1, standIn { StubShows.shows.count { it["title"] in listOf("早场", "晚场") } })
    }

    @Test
    fun theProfileCreditsFollowTheBalanceStream() {
        signIn("13930000011")
        // Turns billing v2 on for this account before the screen opens, so the profile runs its v2
        // balance path.
        standIn { StubAccounts.accounts.getValue("13930000011").billingV2 = true }
        // After one paidOrder the profile shows 15000 credits, and after the second 30000, so each
        // call adds 15000 here.
        paidOrder()
        val main = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_profile
        waitFor { main.supportFragmentManager.fragments.any { it is ProfileTabFragment } }
        val profile = (main.supportFragmentManager.fragments.filterIsInstance<ProfileTabFragment>().single() as Fragment).requireView()
        val credits = profile.findViewById<TextView>(R.id.tv_credits)
        waitFor { credits.text == "15000" }
        // The credits' expiry is the day they run out (the balance stream may show the credits first).
        waitFor { Regex("\\d{4}-\\d{2}-\\d{2}").matches(profile.findViewById<TextView>(R.id.tv_expire_at).text) }
        // A payment lands while the profile is open: the stream brings the new balance.
        paidOrder()
        waitFor({ credits.text }) { credits.text == "30000" }
    }

    @Test
    fun aNewerBuildIsDownloadedVerifiedAndHandedToTheInstaller() {
        TokenManager(app).clear()
        // The version is one above the running build, so the app treats it as newer; the
        // latest.json route computes the SHA-256 over these same bytes, so the downloaded file
        // matches it.
        StubAccounts.publishUpdate(com.valnerex.danmaku.BuildConfig.VERSION_CODE + 1L, ByteArray(4096) { (it % 251).toByte() })
        try {
            // Grants permission to request package installs, so confirming the update leads to the
            // installer intent.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "立即更新" }
            (ShadowDialog.getLatestDialog() as AlertDialog).tap(DialogInterface.BUTTON_POSITIVE)
            // The installer gets a VIEW intent with a content URI and the APK MIME type.
            val install = started(login)!!
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("content", install.data!!.scheme)
            assertEquals("application/vnd.android.package-archive", install.type)
        } finally {
            // Withdrawing the update in finally makes later launches get 404 from the update
            // route, even when this test fails.
            StubAccounts.publishUpdate(0, null)
        }
    }

    @Test
    fun theShopLoginOverlayBindsTheAccountAndCloses() {
        signIn("13930000005")
        val main = Robolectric.buildActivity(MainActivityNew::class.java).setup().get()
        val overlay = main.findViewById<android.webkit.WebView>(R.id.webview_buyin_login)
        // Back leaves the screen; on return the overlay still takes back and closes.
        main.onBackPressedDispatcher.onBackPressed()
        (main as BuyinLoginCallback).openBuyinLogin()
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, overlay.visibility)
        (main as BuyinLoginCallback).openBuyinLogin()
        assertEquals(View.VISIBLE, overlay.visibility)
        // Reopening shows the overlay again and loads the session's login URL.
        assertEquals(BuyinLoginSession.LOGIN_URL, shadowOf(overlay).lastLoadedUrl)

        // The shop page logs the user in: it sets its cookie and moves on from the login page.
        android.webkit.CookieManager.getInstance().setCookie("https://buyin.example/home", "sessionid=abc123")
        shadowOf(overlay).webViewClient.onPageFinished(overlay, "https://buyin.example/home")
        waitFor { overlay.visibility == View.GONE }
        // The binding is checked on the server: exactly one shop account is recorded for this
        // user's id.
        assertEquals(1, standIn { StubShows.buyinAccounts.count { it["user_id"] == StubAccounts.accounts.getValue("13930000005").id } })
    }

    @Test
    fun theMainScreenRemindsOfCreditsExpiringSoon() {
        signIn("13930000006")
        // Creates an order for pkg_100 under the user's token; its id is then marked paid.
        val order = await { ApiClient.get().createPaymentOrder(com.valnerex.danmaku.api.CreatePaymentOrderRequest("pkg_100", 1, "r-13930000006")) }.body()!!.data!!
        // Back-dates the payment by 360 days so the credits it bought are close to expiring when
        // the main screen opens.
        stubs.StubMoney.markPaid(order.orderId, java.time.Instant.now().minus(java.time.Duration.ofDays(360)))
        Robolectric.buildActivity(MainActivityNew::class.java).setup()
        // The reminder dialog is recognised by its positive button text "知道了".
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "知道了" }
    }
}
