/*
 * Drives the product and voice tabs and the product detail screen under Robolectric, checking
 * server state read back from StubCatalog and StubAccounts. Tabs are hosted in a bare activity,
 * dialogs are fetched after idling the main looper, and each step waits on the tab's hint text or
 * list, since loads and saves finish asynchronously. The voice test walks one clone through
 * failure, retry, preview, rename and delete.
 */
package com.valnerex.danmaku.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.valnerex.danmaku.R
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreatePaymentOrderRequest
import com.valnerex.danmaku.api.ProductRequest
import com.valnerex.danmaku.await
import com.valnerex.danmaku.paidOrder
import com.valnerex.danmaku.recreateView
import com.valnerex.danmaku.signIn
import com.valnerex.danmaku.standIn
import com.valnerex.danmaku.tap
import com.valnerex.danmaku.waitFor
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.StubAccounts
import stubs.StubCatalog
import stubs.StubMoney

class ProductsAndVoicesTest : StandInTest() {
    /** Hosts a tab in a plain activity, as the shell hosts it. */
    private fun <F : Fragment> host(fragment: F): F {
        // commitNow attaches the fragment synchronously, so requireView works as soon as this
        // returns.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun hint(fragment: Fragment) = fragment.requireView().findViewById<TextView>(R.id.tv_hint).text.toString()

    private fun latestDialog(): AlertDialog {
        // Idling first lets a dialog posted by the click be created; the cast throws if the latest
        // dialog is not an AlertDialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun product(title: String, price: String) =
        await { ApiClient.get().createProduct(ProductRequest(null, title, "补水保湿", price, null, "https://shop.example/$title")) }.body()!!.data!!

    @Test
    fun productsListSearchAddAndArchive() {
        signIn("13920000001")
        product("玻尿酸面膜", "¥59")
        product("防晒喷雾", "¥89")
        val tab = host(ProductsTabFragment())
        val list = tab.requireView().findViewById<ListView>(R.id.lv_products)
        waitFor { hint(tab) == "商品 2 个" }

        tab.requireView().findViewById<EditText>(R.id.et_search).setText("面膜")
        tab.requireView().findViewById<View>(R.id.btn_query).performClick()
        waitFor { hint(tab) == "商品 1 个（搜索：面膜）" }
        // Clears the search; the count of 3 below covers every product, not just matches.
        tab.requireView().findViewById<EditText>(R.id.et_search).setText("")

        tab.requireView().findViewById<View>(R.id.btn_add_product).performClick()
        val form = latestDialog()
        form.tap(DialogInterface.BUTTON_POSITIVE)
        // An empty title keeps the form open with an error on its field, and the same dialog is
        // reused for the second try.
        assertEquals("商品名称不能为空", form.findViewById<TextInputLayout>(R.id.til_title)!!.error)
        form.findViewById<EditText>(R.id.et_title)!!.setText("保温杯")
        form.tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { hint(tab) == "商品 3 个" }

        // Row 0 is the product just added, as the archived 保温杯 check below confirms.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.btn_delete).performClick()
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { hint(tab) == "已删除" }
        assertEquals(2, list.adapter.count)
        // Deleting archives rather than removes: the stub keeps the product with status archived,
        // while the list drops to two and stays there after the view is rebuilt.
        assertEquals("archived", standIn { StubCatalog.products.first { it["title"] == "保温杯" }["status"] })
        tab.recreateView()
        waitFor { tab.requireView().findViewById<ListView>(R.id.lv_products).adapter?.count == 2 }
    }

    @Test
    fun productDetailEditsConfirmsCoreChangesCancelsAndOpensTheLink() {
        signIn("13920000002")
        val item = product("蓝牙耳机", "¥199")
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java,
            ProductDetailActivity.openIntent(RuntimeEnvironment.getApplication(), item.id)).setup().get()
        val title = detail.findViewById<TextView>(R.id.tv_product_title)
        waitFor { title.text == "蓝牙耳机" }

        detail.findViewById<View>(R.id.btn_edit).performClick()
        detail.findViewById<EditText>(R.id.et_title).setText("降噪蓝牙耳机")
        detail.findViewById<View>(R.id.btn_cancel_edit).performClick()
        // Cancelling with an unsaved title change asks for confirmation; accepting discards the
        // change and hides the edit group.
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.group_product_edit).visibility)

        detail.findViewById<View>(R.id.btn_edit).performClick()
        detail.findViewById<EditText>(R.id.et_price).setText("¥179")
        detail.findViewById<View>(R.id.btn_save_product).performClick()
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { detail.findViewById<TextView>(R.id.tv_product_price).text.contains("179") }
        assertEquals("¥179", standIn { StubCatalog.products.first { it["id"] == item.id }["price_text"] })
        // The saved price reaches the stub while the title is unchanged, so the earlier cancelled
        // rename was not kept.
        assertEquals("蓝牙耳机", standIn { StubCatalog.products.first { it["id"] == item.id }["title"] })

        detail.findViewById<View>(R.id.btn_open_product).performClick()
        assertEquals("https://shop.example/蓝牙耳机", shadowOf(detail).nextStartedActivity.data.toString())
    }

    /** Opens the clone dialog, picks the standard tier and records [bytes] as the microphone would. */
    private fun recordClone(tab: VoicesTabFragment, bytes: Int, retry: Boolean = false) {
        val dialog = latestDialog()
        val tiers = dialog.findViewById<RadioGroup>(R.id.rg_training_tiers)!!
        // Tiers load asynchronously: three buttons and a status past its loading text mean the
        // prices are in.
        waitFor { tiers.childCount == 3 && !dialog.findViewById<TextView>(R.id.tv_tier_status)!!.text.startsWith("正在读取") }
        assertTrue((tiers.getChildAt(0) as RadioButton).text.contains("当前账号 300 积分 / 次"))
        // A first clone expects tier 2 disabled, a retry expects tier 1 disabled.
        assertFalse(tiers.getChildAt(if (retry) 1 else 2).isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_voice_consent)!!.isChecked = true
        dialog.findViewById<View>(R.id.btn_primary)!!.performClick()

        val recording = latestDialog()
        assertTrue(recording !== dialog)
        val file = RuntimeEnvironment.getApplication().cacheDir.listFiles { f -> f.name.startsWith("voice_clone_") }!!.single()
        // The recorder writes to one cache file prefixed voice_clone_; its contents are replaced
        // with the given number of patterned bytes, and that length decides the outcome, 200
        // failing and 4096 training in the test below.
        file.writeBytes(ByteArray(bytes) { (it % 7).toByte() })
        recording.findViewById<View>(R.id.btn_primary)!!.performClick()

        val confirm = latestDialog()
        val submit = confirm.findViewById<View>(R.id.btn_primary)!!
        // Submit becomes enabled asynchronously, so it is awaited before the click.
        waitFor { submit.isEnabled }
        submit.performClick()
    }

    /** Opens a voice's row menu and picks [title], as a tap on the row's menu button does. */
    private fun menu(tab: VoicesTabFragment, title: String) {
        val list = tab.requireView().findViewById<ListView>(R.id.lv_voices)
        // Only row 0 is used; these tests hold one voice at a time.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.btn_voice_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        // Calls the popup's listener directly with the item whose title matches, since no real
        // menu click is simulated.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun voicesCloneTrainsRetriesPreviewsRenamesAndDeletes() {
        signIn("13920000003")
        paidOrder()
        val tab = host(VoicesTabFragment())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        waitFor { hint(tab) == "我的声音 0 个 · 点击卡片试听 · 点右上角菜单管理" }

        // Without consent the dialog will not record.
        tab.requireView().findViewById<View>(R.id.btn_add_voice).performClick()
        val first = latestDialog()
        waitFor { first.findViewById<RadioGroup>(R.id.rg_training_tiers)!!.childCount == 3 }
        // The primary button stays disabled until consent is ticked.
        assertFalse(first.findViewById<View>(R.id.btn_primary)!!.isEnabled)
        first.dismiss()

        tab.requireView().findViewById<View>(R.id.btn_add_voice).performClick()
        recordClone(tab, bytes = 200)
        waitFor { tab.voices.singleOrNull()?.cloneStatus == "failed" }
        val voiceId = tab.voices.single().id
        // The failed clone still left the account 300 credits below 15,000, one charge at the
        // tier's listed price.
        assertEquals(15_000 - 300, standIn { StubAccounts.accounts.getValue("13920000003").credits })

        // The failed clone is retried with a longer recording, trains, and gets its preview.
        menu(tab, "失败重试")
        recordClone(tab, bytes = 4096, retry = true)
        waitFor { tab.voices.single().demoUrl != null }
        // The preview URL follows the stub server's audio/demo_<voice id>.wav pattern.
        assertEquals("${stubs.StubServer.BASE_URL}audio/demo_$voiceId.wav", tab.voices.single().demoUrl)
        // Every media source now reports a 600 ms duration and no preparation delay, so tapping
        // the card can start playback.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600, 0) }
        val voicesList = tab.requireView().findViewById<ListView>(R.id.lv_voices)
        voicesList.performItemClick(voicesList.adapter.getView(0, null, voicesList), 0, 0L)
        waitFor { hint(tab).startsWith("正在试听") }

        menu(tab, "重命名")
        val rename = latestDialog()
        // The rename field is found by walking the dialog's window instead of by id.
        findEditText(rename.window!!.decorView)!!.setText("主播小美")
        rename.tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { tab.voices.singleOrNull()?.name == "主播小美" }
        tab.recreateView()
        // Rebuilding the view reloads the list, which must still hold the one voice.
        waitFor { tab.requireView().findViewById<ListView>(R.id.lv_voices).adapter?.count == 1 }
        menu(tab, "删除")
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { hint(tab) == "已删除" }
        // Unlike a product, a deleted voice is removed from the stub outright.
        assertTrue(standIn { StubCatalog.voices.none { it["id"] == voiceId } })
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
