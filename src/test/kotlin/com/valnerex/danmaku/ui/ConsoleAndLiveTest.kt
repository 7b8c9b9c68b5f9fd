package com.valnerex.danmaku.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.valnerex.danmaku.R
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.api.AddLiveShowProductRequest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreateLiveShowRequest
import com.valnerex.danmaku.api.CreatePaymentOrderRequest
import com.valnerex.danmaku.api.ProductRequest
import com.valnerex.danmaku.await
import com.valnerex.danmaku.live.LiveControlState
import com.valnerex.danmaku.live.LiveRuntimeService
import com.valnerex.danmaku.live.LiveStage
import com.valnerex.danmaku.signIn
import com.valnerex.danmaku.standIn
import com.valnerex.danmaku.waitFor
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StubMoney
import stubs.StubShows

class ConsoleAndLiveTest : StandInTest() {
    @Test
    fun aShowGoesFromScriptToAudioToLive() {
        signIn("13940000001")
        val order = await { ApiClient.get().createPaymentOrder(CreatePaymentOrderRequest("pkg_100", 1, UUID.randomUUID().toString())) }.body()!!.data!!
        StubMoney.markPaid(order.orderId)
        val product = await { ApiClient.get().createProduct(ProductRequest(null, "电热水壶", "快速烧水", "¥99", null, null)) }.body()!!.data!!
        val show = await { ApiClient.get().createLiveShow(CreateLiveShowRequest("周末专场", liveRoleId = "role_host")) }.body()!!.data!!
        await { ApiClient.get().addLiveShowProduct(show.id, AddLiveShowProductRequest(product.id)) }

        val console = Robolectric.buildActivity(ShowConsoleActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ShowConsoleActivity::class.java).putExtra("show_id", show.id)).setup().get()
        val products = console.findViewById<LinearLayout>(R.id.ll_products)
        waitFor { products.childCount == 1 }
        products.getChildAt(0).findViewById<View>(R.id.btn_sp_gen_script).performClick()
        waitFor { console.currentShow.products.single().scriptLines.isNotEmpty() && console.generatingScriptIds.isEmpty() }
        products.getChildAt(0).findViewById<View>(R.id.btn_sp_approve).performClick()
        waitFor { console.currentShow.products.single().scriptApprovedAt != null }

        console.findViewById<View>(R.id.btn_generate_audio).performClick()
        waitFor { console.currentActions().goLive }

        console.findViewById<EditText>(R.id.et_room_url).setText("随便写的文字")
        console.findViewById<View>(R.id.btn_go_live).performClick()
        waitFor { console.findViewById<TextInputLayout>(R.id.til_show_room_url).error != null }
        console.findViewById<EditText>(R.id.et_room_url).setText("https://live.douyin.com/824433")
        console.findViewById<View>(R.id.btn_go_live).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { app.peekNextStartedService() != null }
        val attach = app.nextStartedService
        assertEquals("https://live.douyin.com/824433", standIn { StubShows.shows.first { it["id"] == show.id }["room_url"] })

        // The runtime plays the plan's lines and reports the product it is selling.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(600, 0) }
        val service = Robolectric.buildService(LiveRuntimeService::class.java, attach).create().startCommand(0, 1)
        waitFor { LiveControlState.snapshot().stage == LiveStage.LIVE }
        val showProductId = console.currentShow.products.single().id
        waitFor { standIn { StubShows.contexts.any { it["show_product_id"] == showProductId } } }
        service.destroy()
    }
}
