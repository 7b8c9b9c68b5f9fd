/*
 * Exercises the paid-feature screens under Robolectric: each test signs in its own phone number,
 * seeds paid orders or invites through shared helpers, opens an activity and polls with waitFor,
 * because the screens load from the server asynchronously. Assertions cover both rendered views
 * and the records held by StubMoney and StubAccounts, read inside standIn.
 */
package com.valnerex.danmaku.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreatePaymentOrderRequest
import com.valnerex.danmaku.await
import com.valnerex.danmaku.paidOrder
import com.valnerex.danmaku.signIn
import com.valnerex.danmaku.standIn
import com.valnerex.danmaku.waitFor
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubMoney

class MoneyScreensTest : StandInTest() {
    /**
     * Retargets the given intent at A before building, so an intent captured from
     * nextStartedActivity can be opened as the real activity; the default is an empty intent.
     */
    private inline fun <reified A : Activity> open(intent: Intent = Intent()): A =
        Robolectric.buildActivity(A::class.java, intent.setClass(RuntimeEnvironment.getApplication(), A::class.java)).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun billingShowsBalanceLedgerAndFilters() {
        signIn("13910000001")
        paidOrder("pkg_100")
        paidOrder("pkg_200")
        val billing = open<BillingActivity>()
        // Entries are read only once the ledger has arrived and no load is running.
        waitFor { billing.ledgerLoaded && !billing.loading }

        assertEquals(2, billing.entries.size)
        assertEquals("46500", text(billing, com.valnerex.danmaku.R.id.billing_balance))
        val list = billing.findViewById<RecyclerView>(com.valnerex.danmaku.R.id.billing_list)
        // Five adapter items against two entries: the list holds rows of other view types too, and
        // type 2 marks an entry row.
        assertEquals(5, list.adapter!!.itemCount)
        // Each entry shows the time it was posted.
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binds each type-2 row by hand, without laying out the RecyclerView, and reads its time
        // text; the two rows must match two-digit hour, minute and second.
        val times = (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 2 }.map { i ->
            adapter.createViewHolder(list, 2).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(com.valnerex.danmaku.R.id.entry_time).text
        }
        assertTrue(times.size == 2 && times.all { Regex("\\d{2}:\\d{2}:\\d{2}").matches(it) })

        // The yesterday filter reloads the ledger; both orders were paid during this test, so it
        // must come back empty.
        billing.findViewById<View>(com.valnerex.danmaku.R.id.billing_yesterday).performClick()
        waitFor { !billing.loading }
        assertTrue(billing.entries.isEmpty())
    }

    @Test
    fun buyingOpensThePayPageAndTheReturnLinkConfirmsOnlyAPaidOrder() {
        signIn("13910000002")
        val screen = open<CreditPackagesActivity>()
        val buy = screen.findViewById<View>(com.valnerex.danmaku.R.id.btn_buy)
        waitFor { buy.isEnabled }
        buy.performClick()
        // A buy click with nothing picked creates a pkg_200 order; matching on this account's id
        // ignores orders left by other tests.
        waitFor { standIn { StubMoney.orders.any { it.pkg["id"] == "pkg_200" && it.userId == stubs.StubAccounts.accounts["13910000002"]!!.id } } }
        val order = standIn { StubMoney.orders.last() }
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // The started activity's data must be the stub server's pay URL for exactly this order.
        assertEquals("${stubs.StubServer.BASE_URL}pay/${order.id}", shadowOf(screen).nextStartedActivity.data.toString())

        // The order is marked paid before the return link reaches a fresh screen, whose hint must
        // then report the credits arrived.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("valnerex://payment/return?order_id=${order.id}"))
        StubMoney.markPaid(order.id)
        Robolectric.buildActivity(CreditPackagesActivity::class.java, back.setClass(screen, CreditPackagesActivity::class.java)).setup()
            .get().also { returned ->
                waitFor { text(returned, com.valnerex.danmaku.R.id.tv_hint).contains("已到账") }
            }
    }

    @Test
    fun paymentOrdersListsPaidOrders() {
        signIn("13910000003")
        paidOrder("pkg_100")
        paidOrder("pkg_300")
        val orders = open<PaymentOrdersActivity>()
        val list = orders.findViewById<LinearLayout>(com.valnerex.danmaku.R.id.ll_orders)
        waitFor { list.childCount == 2 }
        assertEquals("共 2 笔", text(orders, com.valnerex.danmaku.R.id.tv_hint))
    }

    @Test
    fun invoiceNeedsATitleThenSubmitsAndReloadsTheHistory() {
        signIn("13910000004")
        paidOrder("pkg_100")
        paidOrder("pkg_200")
        val settings = open<SettingsActivity>()
        settings.findViewById<View>(com.valnerex.danmaku.R.id.btn_invoice_application).performClick()
        // Opens the exact intent the settings button started, so whatever it carries reaches the
        // invoice screen.
        val invoice = open<InvoiceApplicationActivity>(shadowOf(settings).nextStartedActivity)
        val orders = invoice.findViewById<LinearLayout>(com.valnerex.danmaku.R.id.ll_invoice_orders)
        waitFor { orders.childCount == 2 && orders.getChildAt(0) is CheckBox }
        (0 until 2).forEach { (orders.getChildAt(it) as CheckBox).isChecked = true }
        val title = invoice.findViewById<EditText>(com.valnerex.danmaku.R.id.et_invoice_title)
        val submit = invoice.findViewById<View>(com.valnerex.danmaku.R.id.btn_submit_invoice)
        submit.performClick()
        // With no title, submit stops at local validation and sets the title field's error.
        assertEquals("请填写发票抬头", title.error)

        title.setText("某某小店")
        invoice.findViewById<EditText>(com.valnerex.danmaku.R.id.et_invoice_email).setText("shop@example.com")
        submit.performClick()
        // The submitted orders cannot be sent again while the reload waits on the stand-in.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls StubMoney directly with its own 20-second deadline until an order is flagged
        // invoiced, so the checks below start as soon as the request has landed.
        while (standIn { StubMoney.orders.none { it.invoiced } }) { check(System.currentTimeMillis() < deadline) { "the invoice never reached the stand-in" }; Thread.sleep(5) }
        // Both checks run while holding the StubServer monitor: by then the success toast must be
        // shown and submit already disabled.
        synchronized(stubs.StubServer) {
            waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "发票申请已提交" }
            assertEquals(false, submit.isEnabled)
        }
        val history = invoice.findViewById<LinearLayout>(com.valnerex.danmaku.R.id.ll_invoice_history)
        waitFor { (history.getChildAt(0) as? TextView)?.text?.contains("某某小店") == true }
        // After the reload the history leads with the new title and the two invoiced orders drop
        // out, leaving one non-checkbox row.
        waitFor { orders.childCount == 1 && orders.getChildAt(0) !is CheckBox }
    }

    @Test
    fun inviteesAndInviteIncomeFollowTheInviteTree() {
        // Builds a tree: 05 invites 06 and 08, 06 invites 07; 06 and 07 each pay an order right
        // after signing in.
        val me = signIn("13910000005").user!!.inviteCode!!
        val child = signIn("13910000006", inviteCode = me).user!!.inviteCode!!
        paidOrder("pkg_100")
        signIn("13910000007", inviteCode = child)
        paidOrder("pkg_200")
        signIn("13910000008", inviteCode = me)
        // Logs in again as the root account through the API and saves its tokens, so the invite
        // screens show that account's tree.
        await { ApiClient.get().login(com.valnerex.danmaku.api.LoginRequest("13910000005", "secret1")) }.body()!!.data!!.let {
            com.valnerex.danmaku.auth.TokenManager(RuntimeEnvironment.getApplication()).saveTokens(it.accessToken, it.refreshToken)
        }

        val invitees = open<InviteesActivity>()
        val list = invitees.findViewById<LinearLayout>(com.valnerex.danmaku.R.id.ll_invitees)
        waitFor { text(invitees, com.valnerex.danmaku.R.id.tv_hint) == "下级 2 人 · 下下级 1 人" }
        assertEquals(5, list.childCount)

        val income = open<InviteIncomeActivity>()
        waitFor { income.findViewById<LinearLayout>(com.valnerex.danmaku.R.id.ll_items).childCount == 2 }
        assertEquals("¥25.00", text(income, com.valnerex.danmaku.R.id.tv_available))
    }

    @Test
    fun feedbackChecksTheTextThenUploadsTheImageAndSubmits() {
        signIn("13910000009")
        val feedback = open<FeedbackActivity>()
        val submit = feedback.findViewById<View>(com.valnerex.danmaku.R.id.btn_submit)
        submit.performClick()
        // Empty content sets the error on the TextInputLayout, not on the EditText.
        assertEquals("请填写问题描述", feedback.findViewById<TextInputLayout>(com.valnerex.danmaku.R.id.til_content).error)

        // Copies the launcher icon into a temp file so the pick result points at real PNG bytes.
        val image = File.createTempFile("shot", ".png").apply { writeBytes(File("src/main/res/mipmap-nodpi/ic_launcher.png").readBytes()) }
        feedback.findViewById<View>(com.valnerex.danmaku.R.id.btn_add_image).performClick()
        val pick = shadowOf(feedback).nextStartedActivityForResult
        // Answers the pick request the add-image button started with RESULT_OK and the file's URI,
        // as a gallery would.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitFor { feedback.findViewById<LinearLayout>(com.valnerex.danmaku.R.id.ll_images).childCount == 1 }
        feedback.findViewById<EditText>(com.valnerex.danmaku.R.id.et_content).setText("开播后声音偶尔中断")
        submit.performClick()
        // Finishing marks a successful submit; the stub's latest feedback must then carry the text
        // and one uploaded image URL.
        waitFor { feedback.isFinishing }
        val sent = standIn { StubMoney.feedbacks.last() }
        assertEquals("开播后声音偶尔中断", sent["content"])
        assertEquals(1, (sent["image_urls"] as List<*>).size)
    }

    @Test
    fun aProtocolOpensWithItsTitleAndPage() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(com.valnerex.danmaku.R.style.Theme_GiraffeDanmaku)
        ProtocolDialog.show(host.supportFragmentManager, "privacy")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val web = dialog.findViewById<WebView>(com.valnerex.danmaku.R.id.webview_protocol)
        assertEquals("${stubs.StubServer.BASE_URL}protocols/privacy", shadowOf(web).lastLoadedUrl)
    }
}
