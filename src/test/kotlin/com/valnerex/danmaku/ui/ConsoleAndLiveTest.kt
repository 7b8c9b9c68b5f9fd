/*
 * Drives a seller's path with Robolectric activities, services and dialogs: product and show
 * setup, script generation and review, audio, going live and the live runtime. Private helpers
 * build the shared starting state first. signIn and paidOrder prepare the account, ApiClient calls
 * create products and shows, and console opens ShowConsoleActivity on a show id. Each test then
 * clicks views, waits on console state such as currentActions, and checks results in StubShows,
 * StubAccounts, StubLease and StubMoney, read inside standIn. Commands for LiveRuntimeService are
 * handed over by hand through startCommand, because the shadow application only records the
 * service intents that were started.
 */
package com.valnerex.danmaku.ui

import android.content.Intent
import com.valnerex.danmaku.tap
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ServiceController
import android.view.WindowManager
import android.content.DialogInterface
import android.content.ComponentName
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.valnerex.danmaku.R
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.api.AddLiveShowProductRequest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreateLiveShowRequest
import com.valnerex.danmaku.api.ProductRequest
import com.valnerex.danmaku.api.SaveLiveShowScriptDraftRequest
import com.valnerex.danmaku.live.LiveWebCaptureSession
import com.valnerex.danmaku.api.ShowBillableRequest
import com.valnerex.danmaku.api.ApproveLiveShowScriptRequest
import com.valnerex.danmaku.api.GenerateLiveShowScriptRequest
import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.await
import com.valnerex.danmaku.live.LiveControlState
import com.valnerex.danmaku.live.LiveRuntimeService
import com.valnerex.danmaku.live.LiveStage
import com.valnerex.danmaku.paidOrder
import com.valnerex.danmaku.signIn
import com.valnerex.danmaku.standIn
import com.valnerex.danmaku.waitFor
import java.util.UUID
import android.os.Looper
import android.os.SystemClock
import com.valnerex.danmaku.billing.BillingV2
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StubAccounts
import stubs.StubCatalog
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import stubs.StubLease
import stubs.StubMoney
import stubs.StubShows

class ConsoleAndLiveTest : StandInTest() {
    /** The console as the live tab opens it for a show. */
    private fun console(showId: String): ShowConsoleActivity = Robolectric.buildActivity(ShowConsoleActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ShowConsoleActivity::class.java).putExtra("show_id", showId)).setup().get()

    /**
     * Walks the view tree level by level. Each step maps the previous level to all children of its
     * ViewGroups, and takeIf ends the sequence when a level is empty. For example, a root with
     * children a and b, where b holds c, yields root, a, b, c.
     */
    private fun views(root: View) = generateSequence(listOf(root)) { views ->
        views.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.takeIf { it.isNotEmpty() }
    }.flatten()

    /** A seller, a show holding one product that takes [count] scripts: the show and the product's row in it. */
    private fun showWithVersions(mobile: String, productTitle: String, sellingPoints: String, showTitle: String, count: Int, paid: Boolean = true): Pair<String, String> {
        // The script count is set last, so the product's row id is needed. It is the single row
        // that addLiveShowProduct returns, and single() throws if the show already held another
        // product.
        signIn(mobile)
        // With paid = false the seller has no credits, which the batch-pause test relies on.
        if (paid) paidOrder()
        val api = ApiClient.get()
        val product = await { api.createProduct(ProductRequest(null, productTitle, sellingPoints, "¥59", null, null)) }.body()!!.data!!
        val show = await { api.createLiveShow(CreateLiveShowRequest(showTitle, liveRoleId = "role_host")) }.body()!!.data!!
        val item = await { api.addLiveShowProduct(show.id, AddLiveShowProductRequest(product.id)) }.body()!!.data!!.products.single().id
        // Sends a raw JSON body {"script_count_override": count}, which sets how many script
        // versions this row takes.
        await { api.updateScriptCount(show.id, item, com.google.gson.JsonObject().apply { addProperty("script_count_override", count) }) }
        return show.id to item
    }

    /**
     * Taps the positive button of the newest dialog. The cast fails if that dialog is not an
     * androidx AlertDialog, so it may only follow steps that open one.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).tap(DialogInterface.BUTTON_POSITIVE)

    /** Opens a script panel's menu and picks the entry titled [title]. */
    private fun panelMenu(console: ShowConsoleActivity, item: String, title: String) {
        // getValue throws if the console has not yet built a panel for this row.
        val panel = console.scriptWorkspace.panels.getValue(item)
        // The toggle flips the panel, so it is clicked only when collapsed; clicking an expanded
        // panel would hide the more button.
        if (!panel.expanded) panel.root.findViewById<View>(R.id.btn_sp_toggle_detail).performClick()
        // The more button is clicked only once it is both visible and enabled, since a click
        // before then would open no menu.
        waitFor { panel.moreButton.visibility == View.VISIBLE && panel.moreButton.isEnabled }
        panel.moreButton.performClick()
        popupPick(title)
    }

    /** Picks the entry titled [title] of the popup menu on screen. */
    private fun popupPick(title: String) {
        // Takes the first ListView inside the application's latest popup window, which is where
        // the menu entries are listed.
        val menu = views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<android.widget.ListView>().first()
        // Matches the entry by its MenuItem title; first() throws when no entry carries the title.
        val entry = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).title == title }
        // The item click gets a freshly built row view for the entry along with its position and
        // id, as a real tap would.
        menu.performItemClick(menu.adapter.getView(entry, null, menu), entry, menu.adapter.getItemId(entry))
    }

    /** A seller with credits, a show holding one product, and its console with the script generated from the row. */
    private fun consoleWithScript(mobile: String, productTitle: String, showTitle: String, voice: () -> String? = { null }): ShowConsoleActivity {
        // The seller gets credits before anything is generated, because script generation here
        // runs without a confirm dialog.
        signIn(mobile)
        paidOrder()
        // voice runs after sign-in and payment, so a lambda can create resources as this seller.
        // Its result becomes the show's voiceCharacterId, and the default null leaves the voice
        // unset.
        val voiceId = voice()
        val product = await { ApiClient.get().createProduct(ProductRequest(null, productTitle, "保温24小时, 一键烧水!", "¥99", null, null)) }.body()!!.data!!
        val show = await { ApiClient.get().createLiveShow(CreateLiveShowRequest(showTitle, liveRoleId = "role_host", voiceCharacterId = voiceId)) }.body()!!.data!!
        await { ApiClient.get().addLiveShowProduct(show.id, AddLiveShowProductRequest(product.id)) }
        val console = console(show.id)
        val products = console.findViewById<LinearLayout>(R.id.ll_products)
        // The console loads the show's products on its own, so the row is clicked only once it
        // exists.
        waitFor { products.childCount == 1 }
        products.getChildAt(0).findViewById<View>(R.id.btn_sp_gen_script).performClick()
        // Both conditions are needed: lines can arrive while the id is still in
        // generatingScriptIds, and the next step needs generation finished.
        waitFor { console.currentShow.products.single().scriptLines.isNotEmpty() && console.generatingScriptIds.isEmpty() }
        return console
    }

    @Test
    fun aShowGoesFromScriptToAudioToLive() {
        // Walks one show from polish and approval, through audio and the room URL check, to a
        // running LiveRuntimeService that reports its product.
        val console = consoleWithScript("13940000001", "电热水壶", "周末专场")
        val show = console.currentShow
        val products = console.findViewById<LinearLayout>(R.id.ll_products)
        // Polishing tidies the generated lines.
        products.getChildAt(0).findViewById<View>(R.id.btn_sp_polish).performClick()
        val polish = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The polish dialog holds exactly one text field for the instruction; single() throws
        // otherwise.
        views(polish.window!!.decorView).filterIsInstance<EditText>().single().setText("语气更口语")
        polish.tap(DialogInterface.BUTTON_POSITIVE)
        // The selling points were given as "保温24小时, 一键烧水!" with an ASCII comma and exclamation
        // mark. The polished line carries them in full-width form after "它的亮点是：".
        waitFor { "它的亮点是：保温24小时，一键烧水！" in console.currentShow.products.single().scriptLines }
        products.getChildAt(0).findViewById<View>(R.id.btn_sp_approve).performClick()
        waitFor { console.currentShow.products.single().scriptApprovedAt != null }

        console.findViewById<View>(R.id.btn_generate_audio).performClick()
        // Going live becomes possible only after audio generation for the approved script.
        waitFor { console.currentActions().goLive }

        // Text that is not a room URL is rejected: the input layout shows an error and nothing is
        // started.
        console.findViewById<EditText>(R.id.et_room_url).setText("随便写的文字")
        console.findViewById<View>(R.id.btn_go_live).performClick()
        waitFor { console.findViewById<TextInputLayout>(R.id.til_show_room_url).error != null }
        console.findViewById<EditText>(R.id.et_room_url).setText("https://live.douyin.com/824433")
        console.findViewById<View>(R.id.btn_go_live).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Going live starts a service. Its intent is taken off the recorded queue and reused to
        // build the runtime service, because Robolectric does not run it by itself.
        waitFor { app.peekNextStartedService() != null }
        val attach = app.nextStartedService
        // The accepted URL was stored on the show in StubShows.
        assertEquals("https://live.douyin.com/824433", standIn { StubShows.shows.first { it["id"] == show.id }["room_url"] })

        // The runtime plays the plan's lines and reports the product it is selling.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(600, 0) }
        // Flags 0 and start id 1: the attach intent is the first command this service receives.
        val service = Robolectric.buildService(LiveRuntimeService::class.java, attach).create().startCommand(0, 1)
        waitFor { LiveControlState.snapshot().stage == LiveStage.LIVE }
        val showProductId = console.currentShow.products.single().id
        // The runtime reports its current product as a context carrying the show's product row id.
        waitFor { standIn { StubShows.contexts.any { it["show_product_id"] == showProductId } } }
        // Destroys the service built here once the checks are done.
        service.destroy()
    }

    @Test
    fun audioJobsCanBeCancelledAndFailedOnesRetriedOnceTheVoiceHasTrained() {
        // Wraps a string as a text/plain multipart field for createVoice.
        fun part(value: String) = value.toRequestBody("text/plain".toMediaType())
        // Filled in by the voice lambda so the show's voice can be compared with the clone
        // afterwards.
        var clone = ""
        val console = consoleWithScript("13940000011", "筋膜枪", "运动专场") {
            // Creates a voice from a 4096-byte file part named sample.m4a and text fields. The
            // clone is assigned to the show while it is still training.
            clone = await { ApiClient.get().createVoice(part("我的声音"), null, null, null, part("true"), part("1"), part("standard"), part("1"),
                MultipartBody.Part.createFormData("file", "sample.m4a", ByteArray(4096).toRequestBody())) }.body()!!.data!!.id
            clone
        }
        console.findViewById<LinearLayout>(R.id.ll_products).getChildAt(0).findViewById<View>(R.id.btn_sp_approve).performClick()
        waitFor { console.currentShow.products.single().scriptApprovedAt != null }

        // A running job can be cancelled.
        console.findViewById<View>(R.id.btn_generate_audio).performClick()
        // cancelAudio is offered only while a job is running, so the cancel button is pressed
        // after it appears.
        waitFor { console.currentActions().cancelAudio }
        console.findViewById<View>(R.id.btn_audio_cancel).performClick()
        // Exactly one job is counted as cancelled, and the generate action is offered again.
        waitFor { console.lastAudio?.cancelledJobs == 1 && console.currentActions().generateAudio }

        // The clone is still training, so its lines fail with the reason, and retry is offered.
        console.findViewById<View>(R.id.btn_generate_audio).performClick()
        // Lines voiced with the untrained clone fail, which offers retry instead of go-live; the
        // summary carries the reason.
        waitFor { console.currentActions().retryAudio }
        assertTrue(console.findViewById<TextView>(R.id.tv_audio_summary).text.contains("声音尚未训练完成"))

        // Once the clone has trained, the retry voices the lines and the show may go live.
        repeat(StubCatalog.TRAINING_POLLS) { await { ApiClient.get().myVoices() } }
        console.findViewById<View>(R.id.btn_audio_retry).performClick()
        waitFor { console.currentActions().goLive }
        // The retry keeps the clone as the show's voice rather than swapping in another.
        assertEquals(clone, console.currentShow.voiceCharacterId)

        // A voiced line plays as a preview.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(600, 0) }
        val segments = console.findViewById<LinearLayout>(R.id.ll_products).getChildAt(0).findViewById<LinearLayout>(R.id.ll_sp_script_segments)
        // The approved script has three segments, one row each.
        waitFor { segments.childCount == 3 }
        // They unfold under 展开.
        val detail = console.findViewById<LinearLayout>(R.id.ll_products).getChildAt(0).findViewById<View>(R.id.ll_sp_detail_content)
        // The segment rows sit inside the detail area, which starts hidden and is shown by the
        // toggle.
        assertEquals(View.GONE, detail.visibility)
        console.findViewById<LinearLayout>(R.id.ll_products).getChildAt(0).findViewById<View>(R.id.btn_sp_toggle_detail).performClick()
        assertEquals(View.VISIBLE, detail.visibility)
        segments.getChildAt(1).performClick()
        // The hint counts from 1, so the row at index 1 plays as "第 2 段".
        waitFor { console.findViewById<TextView>(R.id.tv_console_hint).text == "正在试听第 2 段" }
    }

    /** A prepared show gone live through the API: the show and its runtime. */
    private fun wentLive(mobile: String, title: String, room: String, billingV2: Boolean = false): Pair<String, String> {
        // Builds the whole preparation through ApiClient with no console: product, show with room
        // URL and greeting, script, approval, audio, then goLiveShow. It returns the show id and
        // the new runtime id.
        signIn(mobile)
        // billingV2 is set on the stored account before any billable call, so every charge in this
        // show follows it.
        standIn { StubAccounts.accounts.getValue(mobile).billingV2 = billingV2 }
        val api = ApiClient.get()
        paidOrder()
        val product = await { api.createProduct(ProductRequest(null, title, "高温除菌", "¥199", null, null)) }.body()!!.data!!
        var show = await { api.createLiveShow(CreateLiveShowRequest("$title 专场", liveRoleId = "role_host", roomUrl = room, greetEnabled = true)) }.body()!!.data!!
        show = await { api.addLiveShowProduct(show.id, AddLiveShowProductRequest(product.id)) }.body()!!.data!!
        val item = show.products.single().id
        // Gets a price quote for one unit of the named operation and turns it into the form the
        // billable requests submit.
        fun quote(operation: String) = await { api.billingQuote(CreditQuoteRequest(operation, 1)) }.body()!!.data!!.toSubmitted()
        val scriptQuote = quote("product_script_generate")
        // Each billable request carries a fresh random UUID string along with its quote.
        show = await { api.generateLiveShowScript(show.id, item, GenerateLiveShowScriptRequest(UUID.randomUUID().toString(), scriptQuote)) }.body()!!.data!!
        val lines = show.products.single().scriptLines
        // Approves exactly the lines just generated, unchanged.
        await { api.approveLiveShowScript(show.id, item, ApproveLiveShowScriptRequest(lines)) }
        val audioQuote = quote("tts_segment_generate")
        await { api.generateLiveShowAudio(show.id, ShowBillableRequest(UUID.randomUUID().toString(), audioQuote)) }
        // Polls the audio status until no job is queued or running, so goLiveShow sees all audio
        // finished.
        while (await { api.liveShowAudio(show.id) }.body()!!.data!!.let { it.queuedJobs + it.runningJobs > 0 }) continue
        return show.id to await { api.goLiveShow(show.id) }.body()!!.data!!.runtimeId
    }

    /** A prepared show gone live through the API, and the runtime service attached to it. */
    private fun liveRuntime(mobile: String, title: String, room: String, billingV2: Boolean = false): Triple<ServiceController<LiveRuntimeService>, String, String> {
        // The runtime was started through the API. It is attached here with an attach intent
        // carrying the runtime, the show, the room's platform code and the URL.
        val (showId, runtime) = wentLive(mobile, title, room, billingV2)
        // Every clip reports a 600 ms duration with no preparation delay, so playback starts at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(600, 0) }
        val service = Robolectric.buildService(LiveRuntimeService::class.java,
            LiveRuntimeService.attachIntent(RuntimeEnvironment.getApplication(), runtime, showId, LiveRoomUrl.platformCode(room), room)).create().startCommand(0, 1)
        // All three must hold: the stage alone could be LIVE for another runtime, or before
        // playback has begun.
        waitFor { LiveControlState.snapshot().stage == LiveStage.LIVE && LiveControlState.snapshot().runtimeId == runtime && LiveControlState.snapshot().isAudioPlaying }
        return Triple(service, showId, runtime)
    }

    @Test
    fun theConsoleTakesOverARuntimeLiveElsewhereOrEndsIt() {
        // The runtime was started through the API rather than on this device, so the console must
        // offer to take it over or stop it.
        val (showId, runtime) = wentLive("13940000013", "电动剃须刀", "https://live.douyin.com/900400")
        val console = console(showId)
        waitFor { console.currentActions().attach && console.currentActions().stop }

        // Taking over starts the runtime service on this device and opens the monitor.
        console.findViewById<View>(R.id.btn_enter_live).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Binding also records an intent without an action, so intents are skipped until one with
        // an action, the attach command, turns up. first() throws if the queue runs out.
        val attach = generateSequence { app.nextStartedService }.first { it.action != null }
        assertEquals(runtime, attach.getStringExtra("runtime_id"))
        // The monitor opened by the console is LiveActivity on the same runtime.
        shadowOf(console).nextStartedActivity.let { assertEquals(LiveActivity::class.java.name, it.component!!.className); assertEquals(runtime, it.getStringExtra("runtime_id")) }

        // Ending it from the console stops the show on the server and refreshes the console.
        console.findViewById<View>(R.id.btn_stop_show).performClick()
        waitFor { console.findViewById<TextView>(R.id.tv_console_hint).text == "上次直播已结束" }
        // Stopping clears the runtime id both in the console's show and in the stored show.
        assertEquals(null, console.currentShow.runtimeId)
        assertEquals(null, standIn { StubShows.shows.first { it["id"] == showId }["runtime_id"] })

        // Going live again opens the monitor on the new runtime.
        console.findViewById<View>(R.id.btn_go_live).performClick()
        waitFor { shadowOf(console).peekNextStartedActivity() != null }
        val again = standIn { StubShows.shows.first { it["id"] == showId }["runtime_id"] }
        // Going live again creates a fresh runtime, never reusing the stopped one.
        assertTrue(again != null && again != runtime)
        assertEquals(again, shadowOf(console).nextStartedActivity.getStringExtra("runtime_id"))
    }

    @Test
    fun theRuntimePausesTakesCommentsAndInterjectionsThenStops() {
        val room = "https://live.douyin.com/900100"
        // Start ids 2, 3, 5 and 4 below mark separate commands to the same service; the first
        // command used 1.
        val (service, showId, runtime) = liveRuntime("13940000002", "蒸汽拖把", room)
        val context = RuntimeEnvironment.getApplication()

        service.withIntent(LiveRuntimeService.pauseIntent(context)).startCommand(0, 2)
        // Pausing stops only playback; the message says the live run and its queue go on.
        assertEquals("播放已暂停（直播运行和队列仍在继续）", LiveControlState.snapshot().message)
        service.withIntent(LiveRuntimeService.resumeIntent(context)).startCommand(0, 3)
        waitFor { LiveControlState.snapshot().message == "播放已恢复" }

        // The room page's script hands a viewer comment to the capture bridge.
        val preview = android.widget.FrameLayout(context)
        // attachPreview is called again until it reports true, because the binder may not accept
        // the preview until the runtime is ready.
        waitFor { (service.get().onBind(Intent()) as LiveRuntimeService.CaptureBinder).attachPreview(runtime, preview) }
        // attachPreview puts the capture WebView in as the preview's first child.
        val page = shadowOf(preview.getChildAt(0) as android.webkit.WebView)
        // The stand-in's capture script is injected once the room page has loaded.
        page.webViewClient.onPageFinished(preview.getChildAt(0) as android.webkit.WebView, room)
        assertEquals(StubShows.CAPTURE_SCRIPT, page.lastEvaluatedJavascript)
        val bridge = page.getJavascriptInterface(LiveWebCaptureSession.BRIDGE)
        // Looks up the bridge's onEvent(String) by reflection and sets it accessible, so events
        // can be passed in as the page would.
        val onEvent = bridge.javaClass.getMethod("onEvent", String::class.java).apply { isAccessible = true }
        onEvent.invoke(bridge,
            """{"type":"comment","name":"小王","event_id":"ev-1","occurred_at":"${java.time.Instant.now()}","content":"拖把能用多久？"}""")
        waitFor { standIn { StubShows.interactions.any { it["event_id"] == "ev-1" && it["content"] == "拖把能用多久？" } } }
        // A viewer entering the room is greeted: the greeting is claimed, played and acknowledged.
        onEvent.invoke(bridge, """{"type":"enter_room","name":"小李","event_id":"ev-2","occurred_at":"${java.time.Instant.now()}"}""")
        // The greeting counts as played only once its queue id is paired with "played" in
        // StubShows.acks.
        waitFor { standIn { StubShows.queue.any { it["text"] == "欢迎小李来到直播间！" && StubShows.acks.contains(it["id"] to "played") } } }
        // Entering the room queues one greeting, never a duplicate.
        assertEquals(1, standIn { StubShows.queue.count { it["text"] == "欢迎小李来到直播间！" } })

        // An interjection is claimed by the runtime, played before the next line and acknowledged.
        val console = console(showId)
        waitFor { console.currentActions().interject }
        console.findViewById<View>(R.id.btn_interject).performClick()
        // Runs the main looper so the interjection dialog is shown before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("限时加赠一个拖把头")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { standIn { StubShows.queue.any { it["text"] == "限时加赠一个拖把头" && StubShows.acks.contains(it["id"] to "played") } } }

        // The console's speed bar sets the runtime's playback speed.
        val bar = console.findViewById<android.widget.SeekBar>(R.id.sb_playback_speed)
        // Dragging the bar to its maximum and releasing it makes the console send a speed command.
        // At the maximum the runtime's speed becomes 2.0.
        bar.progress = bar.max
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // The 1f passed here only serves to read the speed command's action. The intent the
        // console actually sent is picked from the started services by that action.
        val speedAction = LiveRuntimeService.setPlaybackSpeedIntent(context, 1f).action
        service.withIntent(generateSequence { shadowOf(context).nextStartedService }.first { it.action == speedAction }).startCommand(0, 5)
        assertEquals(2.0f, LiveControlState.snapshot().playbackSpeed)

        // Stopping ends the runtime: its stage becomes STOPPED and the stored show loses its
        // runtime id.
        service.withIntent(LiveRuntimeService.stopIntent(context, runtime)).startCommand(0, 4)
        waitFor { LiveControlState.snapshot().stage == LiveStage.STOPPED }
        assertEquals(null, standIn { StubShows.shows.first { it["id"] == showId }["runtime_id"] })
    }

    @Test
    fun theLeaseRenewsWhilePaidAndItsExpiryPausesPlaybackUntilATopUp() {
        val anchor = Instant.now()
        // The lease clock starts at the test's start and moves with Robolectric's elapsedRealtime,
        // so advancing the looper also advances lease time.
        standIn { StubLease.clock = { anchor.plusMillis(SystemClock.elapsedRealtime()) } }
        val mobile = "13940000010"
        val (service, _, runtime) = liveRuntime(mobile, "电动牙刷", "https://live.douyin.com/900300", billingV2 = true)
        val account = standIn { StubAccounts.accounts.getValue(mobile) }
        // Reads the runtime's lease as acknowledged heartbeats, epoch and status.
        fun lease() = standIn { StubLease.leases.getValue(runtime).let { Triple(it.ack, it.epoch, it.status) } }
        // Counts the ledger entries that charge this account for the live scene.
        fun liveCharges() = standIn { StubMoney.ledger.count { it["user_id"] == account.id && it["scene_code"] == "live" } }
        // Going live has already made one live charge.
        assertEquals(1, liveCharges())

        // Heartbeats renew the lease while the credits last.
        waitFor({ lease() }) { lease().first >= 1 }
        assertEquals(2, liveCharges())

        // The credits run out: the paid time ends and playback pauses.
        standIn { account.credits = 0 }
        // Advances the main looper by 100 seconds with no credits, so the running heartbeats can
        // no longer renew the lease.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        waitFor({ LiveControlState.snapshot() }) { LiveControlState.snapshot().message == BillingV2.CONTROL_LEASE_EXPIRED_MESSAGE }
        // When the lease expires, audio stops while the runtime stays attached.
        assertEquals(false, LiveControlState.snapshot().isAudioPlaying)

        // After a top-up the service resumes the lease in a new epoch and plays again.
        paidOrder()
        // After the top-up the lease resumes in epoch 2, and audio plays again.
        waitFor({ lease() }) { lease().second == 2L && LiveControlState.snapshot().isAudioPlaying }
        service.withIntent(LiveRuntimeService.stopIntent(RuntimeEnvironment.getApplication(), runtime)).startCommand(0, 2)
        waitFor { LiveControlState.snapshot().stage == LiveStage.STOPPED }
        // Stopping the runtime also marks its lease stopped.
        assertEquals("stopped", lease().third)
    }

    @Test
    fun theMonitorPausesOpensTheFloatWindowAndStops() {
        val (service, _, runtime) = liveRuntime("13940000004", "空气炸锅", "https://live.douyin.com/900200")
        val app = RuntimeEnvironment.getApplication()
        // Makes binding to LiveRuntimeService from the monitor return this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LiveRuntimeService::class.java), service.get().onBind(Intent()))
        val monitor = Robolectric.buildActivity(LiveActivity::class.java, LiveActivity.openIntent(app)).setup().get()
        // Opens the monitor's floating menu and runs the click listener for the entry with that
        // title.
        fun menu(title: String) {
            monitor.findViewById<View>(R.id.fab_menu).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        }
        /** Hands the command the monitor sent to the service, as the system would (binding records one without action). */
        fun deliver() {
            // Skips the action-less intent recorded by binding and delivers the monitor's command
            // with start id 9.
            val command = generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }
            service.withIntent(command).startCommand(0, 9)
        }

        menu("暂停播放")
        deliver()
        waitFor { LiveControlState.snapshot().isAudioPaused }

        menu("打开场控")
        // Without the overlay permission, opening the float window sends the user to the system
        // overlay-permission screen instead.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(monitor).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        menu("打开场控")
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The floating control window is recognised as the added window that holds a collapse
        // button.
        fun floating() = windows.views.filter { it.findViewById<View>(R.id.btn_collapse) != null }
        val float = floating().single()
        // Audio was paused from the menu, so this button resumes it.
        float.findViewById<View>(R.id.btn_pause_resume).performClick()
        deliver()
        waitFor { LiveControlState.snapshot().message == "播放已恢复" }

        menu("停止本轮直播")
        // Stopping from the menu asks for confirmation before the command is sent.
        confirm()
        deliver()
        // Stopping also removes the floating window.
        waitFor { LiveControlState.snapshot().stage == LiveStage.STOPPED && floating().isEmpty() }
        // After stopping, the control state still names the stopped runtime.
        assertEquals(runtime, LiveControlState.snapshot().runtimeId)
    }

    @Test
    fun theReplyPanelLoadsChecksAndSavesItsConfig() {
        signIn("13940000003")
        val show = await { ApiClient.get().createLiveShow(CreateLiveShowRequest("答疑专场", liveRoleId = "role_host")) }.body()!!.data!!
        val console = console(show.id)
        val panel = console.findViewById<LinearLayout>(R.id.reply_panel)
        val fields = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<EditText>()
        // The first field holds 30 once the saved reply config has loaded.
        waitFor { fields[0].text.toString() == "30" }
        val texts = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<android.widget.TextView>()
        waitFor { texts.any { it.text == "本轮直播：尚未开播" } }

        // 2 lies outside the range shown on the field, so saving is refused with a message and
        // nothing is stored.
        fields[0].setText("2")
        (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<com.google.android.material.button.MaterialButton>().single().performClick()
        // This list is collected once and reused after the second save, so the message must be a
        // TextView whose text changes in place.
        val message = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<android.widget.TextView>()
        assertEquals(true, message.any { it.text == "请按标注范围填写整数" })

        fields[0].setText("45")
        (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<com.google.android.material.button.MaterialButton>().single().performClick()
        waitFor { message.any { it.text == "互动设置已保存" } }
        // The stored config keeps the cooldown as a number read back as the Double 45.0.
        assertEquals(45.0, standIn { (StubShows.shows.first { it["id"] == show.id }["reply_config"] as Map<*, *>)["visitor_cooldown_sec"] })
    }

    @Test
    fun theNewShowWizardWalksFromConfigToGoLive() {
        signIn("13940000005")
        paidOrder()
        await { ApiClient.get().createProduct(ProductRequest(null, "便携榨汁杯", "一杯一榨", "¥129", null, null)) }
        val app = RuntimeEnvironment.getApplication()
        val wizard = Robolectric.buildActivity(ShowConsoleActivity::class.java,
            Intent(app, ShowConsoleActivity::class.java).putExtra("new_show_wizard", true)).setup().get()
        val title = wizard.findViewById<android.widget.TextView>(R.id.tv_wizard_title)
        val next = wizard.findViewById<View>(R.id.btn_wizard_next)
        // Step one's fields are filled in only after its voice dialect options have loaded.
        waitFor { wizard.findViewById<android.widget.Spinner>(R.id.sp_voice_dialect).adapter != null }

        wizard.findViewById<EditText>(R.id.et_title).setText("新品首发")
        wizard.findViewById<EditText>(R.id.et_room_url).setText("https://live.douyin.com/555000")
        next.performClick()
        waitFor { title.text == "选择商品" }
        // Back to step 1 and on again saves the same show instead of creating another.
        wizard.findViewById<View>(R.id.btn_wizard_previous).performClick()
        next.performClick()
        waitFor { title.text == "选择商品" }
        // Stepping back and forward again saves the show created on the first pass, so one show
        // has the title.
        assertEquals(1, standIn { StubShows.shows.count { it["title"] == "新品首发" } })

        wizard.findViewById<View>(R.id.btn_add_product).performClick()
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Falls back to the list itself if the dialog's list has no laid-out child at position 0.
        picker.listView.performItemClick(picker.listView.getChildAt(0) ?: picker.listView, 0, 0L)
        val products = wizard.findViewById<LinearLayout>(R.id.ll_products)
        waitFor { products.childCount == 1 }
        next.performClick()
        waitFor { title.text == "生成并确认脚本" }

        products.getChildAt(0).findViewById<View>(R.id.btn_sp_gen_script).performClick()
        // The wizard moves on only after the script exists and no generation is running.
        waitFor { wizard.currentShow.products.single().scriptLines.isNotEmpty() && wizard.generatingScriptIds.isEmpty() }
        next.performClick()
        waitFor { title.text == "生成音频并开播" }
        wizard.findViewById<View>(R.id.btn_generate_audio).performClick()
        waitFor { wizard.currentActions().goLive }
        next.performClick()
        // On the last step, Next goes live and starts the runtime service.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals("https://live.douyin.com/555000", standIn { StubShows.shows.first { it["id"] == wizard.currentShow.id }["room_url"] })
    }

    @Test
    fun aScriptDraftSavedOverAChangedScriptShowsTheServersFirst() {
        val console = consoleWithScript("13940000014", "除螨仪", "家居专场")
        val item = console.currentShow.products.single()
        fun row() = console.findViewById<LinearLayout>(R.id.ll_products).getChildAt(0)
        // Editing stores the text as a local draft, which shows the save button.
        row().findViewById<View>(R.id.btn_sp_edit_script).performClick()
        val editor = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The blank line splits the edit into two script lines.
        views(editor.window!!.decorView).filterIsInstance<EditText>().single().setText("除螨仪今天特价。\n\n下单送滤网。")
        editor.tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.btn_sp_save_script).visibility)

        // Meanwhile the script changes elsewhere: the save is refused and the server's script is shown.
        await { ApiClient.get().saveLiveShowScriptDraft(item.showId, item.id, SaveLiveShowScriptDraftRequest(listOf("别处改过的脚本。"), item.updatedAt!!)) }
        row().findViewById<View>(R.id.btn_sp_save_script).performClick()
        // The refused save opens a new dialog, told apart from the editor by identity.
        waitFor { (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).let { it.isShowing && it !== editor } }
        val latest = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("别处改过的脚本。", latest.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Acknowledging the conflict takes the server's script as the base, so the next save of
        // the same draft is accepted.
        latest.tap(DialogInterface.BUTTON_POSITIVE)

        // Saved again on top of that script, the draft becomes the script.
        row().findViewById<View>(R.id.btn_sp_save_script).performClick()
        waitFor { console.currentShow.products.single().scriptLines == listOf("除螨仪今天特价。", "下单送滤网。") }
    }

    @Test
    fun aBlockedScriptIsReviewedFixedAndApplied() {
        // The product name carries "全网第一", so approving is held back and review is offered.
        val console = consoleWithScript("13940000006", "全网第一保温壶", "审查专场")
        val show = console.currentShow
        val products = console.findViewById<LinearLayout>(R.id.ll_products)

        products.getChildAt(0).findViewById<View>(R.id.btn_sp_approve).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "去审查" }
        confirm()
        // The console starts the review screen for a result; its intent is reused to build the
        // review activity.
        val reviewIntent = shadowOf(console).nextStartedActivityForResult.intent

        val review = Robolectric.buildActivity(ScriptReviewActivity::class.java, reviewIntent).setup().get()
        val summary = review.findViewById<android.widget.TextView>(R.id.review_summary)
        // One segment needs changes before repair.
        waitFor { summary.text.contains("需修改 1 段") }
        // The AI repair softens the claim; the material check then finds the product's name gone.
        review.findViewById<View>(R.id.review_repair).performClick()
        // After the repair no segment is flagged, but the further check finds the product name
        // missing from the script.
        waitFor { summary.text.contains("需修改 0 段") }
        review.findViewById<View>(R.id.review_more).performClick()
        val issues = review.findViewById<LinearLayout>(R.id.review_context_results)
        waitFor { issues.childCount == 1 }
        assertTrue((issues.getChildAt(0) as TextView).text.contains("脚本没有提到商品名称"))
        val lines = review.findViewById<LinearLayout>(R.id.review_lines)
        val first = lines.getChildAt(0) as EditText
        // The repaired text names the product "全网很保温壶". Replacing it with "这款热门保温壶" puts the
        // product back in, and saving finishes the screen.
        first.setText(first.text.toString().replace("全网很保温壶", "这款热门保温壶"))
        review.findViewById<View>(R.id.review_primary).performClick()
        waitFor { review.isFinishing }
        val stored = standIn { (StubShows.shows.first { it["id"] == show.id }["products"] as List<Map<String, Any?>>).single()["script_lines"].toString() }
        // The stored script has the edit and no longer holds "第一".
        assertTrue("这款热门保温壶" in stored && "第一" !in stored)
    }

    @Test
    fun theConsoleSavesConfigEditsMaterialAndRemovesAProduct() {
        signIn("13940000007")
        val api = ApiClient.get()
        val show = await { api.createLiveShow(CreateLiveShowRequest("午间专场", liveRoleId = "role_host")) }.body()!!.data!!
        // Both products have no selling points, and they are added in this order, so 折叠伞 is first
        // until reordered.
        listOf("折叠伞", "防晒帽").forEach { title ->
            val product = await { api.createProduct(ProductRequest(null, title, null, "¥39", null, null)) }.body()!!.data!!
            await { api.addLiveShowProduct(show.id, AddLiveShowProductRequest(product.id)) }
        }
        val console = console(show.id)
        val products = console.findViewById<LinearLayout>(R.id.ll_products)
        // Editing starts only when both rows are shown and the config may be edited.
        waitFor { products.childCount == 2 && console.currentActions().editNormalConfig }
        fun stored() = standIn { StubShows.shows.first { it["id"] == show.id } }

        console.findViewById<EditText>(R.id.et_title).setText("午间清仓专场")
        console.findViewById<View>(R.id.btn_save_config).performClick()
        waitFor { standIn { stored()["title"] } == "午间清仓专场" }

        // The host voice is picked from the ready voices, and the greeting switch is saved.
        console.findViewById<View>(R.id.btn_pick_voice).performClick()
        val voices = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // The second entry among the ready voices is stored as sys_male.
        voices.performItemClick(voices.adapter.getView(1, null, voices), 1, 1L)
        waitFor { standIn { stored()["voice_character_id"] } == "sys_male" }
        val dialect = console.findViewById<android.widget.Spinner>(R.id.sp_voice_dialect)
        // The dialect spinner offers two options once the voice is chosen; the second is stored as
        // cantonese.
        waitFor { dialect.adapter.count == 2 }
        dialect.setSelection(1)
        // Lets the spinner's selection callback run before saving.
        shadowOf(Looper.getMainLooper()).idle()
        console.findViewById<View>(R.id.btn_save_config).performClick()
        // Changing the dialect makes saving ask for confirmation first.
        confirm()
        waitFor { standIn { stored()["voice_dialect"] } == "cantonese" }
        console.findViewById<android.widget.CheckBox>(R.id.cb_greet).isChecked = true
        console.findViewById<View>(R.id.btn_save_interactions).performClick()
        waitFor { standIn { stored()["greet_enabled"] } == true }

        products.getChildAt(0).findViewById<View>(R.id.btn_sp_edit_product).performClick()
        val material = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val fields = views(material.window!!.decorView).filterIsInstance<EditText>().toList()
        // The material dialog's second text field sets the product row's promotion text.
        fields[1].setText("第二件半价")
        material.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { console.currentShow.products.any { it.promotionText == "第二件半价" } }

        // The second product is moved to the front.
        views(console.findViewById(R.id.card_products)).filterIsInstance<android.widget.Button>().first { it.text == "调整顺序" }.performClick()
        val order = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // Picking the second product in the order dialog moves 防晒帽 to the front.
        order.performItemClick(order.adapter.getView(1, null, order), 1, 1L)
        waitFor { products.getChildAt(0).findViewById<TextView>(R.id.tv_sp_title).text == "防晒帽" }

        // After the reorder the second row is 折叠伞, which is removed after confirming.
        products.getChildAt(1).findViewById<View>(R.id.btn_sp_remove).performClick()
        confirm()
        waitFor { products.childCount == 1 }
        assertEquals(1, standIn { (stored()["products"] as List<*>).size })
    }

    @Test
    fun aProductWithSeveralScriptsIsGeneratedApprovedAndVoicedInBatches() {
        // The row takes two script versions, so generation and approval run as batches that ask
        // for confirmation.
        val (showId, item) = showWithVersions("13940000008", "香薰蜡烛", "天然大豆蜡。无烟无味", "夜间专场", 2)
        val console = console(showId)
        val products = console.findViewById<LinearLayout>(R.id.ll_products)
        fun button(id: Int) = products.getChildAt(0).findViewById<View>(id)
        waitFor { products.childCount == 1 && button(R.id.btn_sp_gen_script).isEnabled }

        button(R.id.btn_sp_gen_script).performClick()
        confirm()
        waitFor { console.currentShow.products.single().scriptSummary?.generatedCount == 2 && !console.scriptWorkspace.busy && button(R.id.btn_sp_approve).isEnabled }
        // Segments are deleted into a local draft, but never the last one.
        val panel = console.scriptWorkspace.panels.getValue(item)
        if (!panel.expanded) panel.root.findViewById<View>(R.id.btn_sp_toggle_detail).performClick()
        waitFor { panel.segments.childCount == 3 }
        // Each pass deletes the first segment of version 1's draft. Three segments allow two
        // deletions; the third is refused with a toast, leaving one line.
        repeat(3) {
            panel.segments.getChildAt(0).findViewById<View>(R.id.btn_segment_more).performClick()
            popupPick("删除本段")
            confirm()
        }
        assertEquals("脚本和段落不能为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(1, panel.drafts.getValue(1).second.size)
        // Dropping the draft restores the generated version before segmentation.
        panelMenu(console, item, "放弃本份修改")
        confirm()
        // Smart segmentation gives each sentence of the first version a line of its own.
        panelMenu(console, item, "智能分段第 1 份")
        confirm()
        waitFor { panel.data?.scriptLines?.size == 4 && !console.scriptWorkspace.busy && button(R.id.btn_sp_approve).isEnabled }
        button(R.id.btn_sp_approve).performClick()
        confirm()
        // Approving confirms both versions at once.
        waitFor { console.currentShow.products.single().scriptSummary?.approvedCount == 2 && !console.scriptWorkspace.busy }

        console.findViewById<View>(R.id.btn_generate_audio).performClick()
        confirm()
        waitFor { console.currentActions().goLive }
        // Audio is ready for both approved versions.
        assertEquals(2, console.currentShow.products.single().scriptSummary?.readyCount)
    }

    @Test
    fun aBatchPausesWithoutCreditsResumesAfterATopUpAndCanBeCancelled() {
        // The seller has no credits, so the script batch starts and then pauses.
        val (showId, item) = showWithVersions("13940000012", "随行杯", "316不锈钢", "午间专场", 2, paid = false)
        val console = console(showId)
        val products = console.findViewById<LinearLayout>(R.id.ll_products)
        fun button(id: Int) = products.getChildAt(0).findViewById<View>(id)
        waitFor { products.childCount == 1 && button(R.id.btn_sp_gen_script).isEnabled }
        val panel = console.scriptWorkspace.panels.getValue(item)

        // Without credits the batch pauses; after a top-up it resumes and finishes.
        button(R.id.btn_sp_gen_script).performClick()
        confirm()
        // A paused batch shows its resume action and the reason in its progress text.
        waitFor { panel.taskAction.visibility == View.VISIBLE && panel.progress.text.contains("已暂停") }
        assertTrue(panel.progress.text.contains("算力不足"))
        paidOrder()
        // With credits topped up, the task action resumes the batch, which finishes both versions.
        panel.taskAction.performClick()
        waitFor { console.currentShow.products.single().scriptSummary?.generatedCount == 2 && button(R.id.btn_sp_approve).isEnabled }
        button(R.id.btn_sp_approve).performClick()
        confirm()
        waitFor { console.currentShow.products.single().scriptSummary?.approvedCount == 2 && !console.scriptWorkspace.busy }

        // The credits run out again: the paused audio batch is cancelled.
        standIn { StubAccounts.accounts.getValue("13940000012").credits = 0 }
        console.findViewById<View>(R.id.btn_generate_audio).performClick()
        confirm()
        waitFor { panel.taskCancel.visibility == View.VISIBLE && panel.progress.text.contains("已暂停") }
        panel.taskCancel.performClick()
        waitFor { panel.progress.text.contains("已取消") && panel.taskCancel.visibility != View.VISIBLE }
        // Cancelling the paused batch leaves no version with ready audio.
        assertEquals(0, console.currentShow.products.single().scriptSummary?.readyCount)
    }

    @Test
    fun theVersionsScreenGeneratesMissingScriptsInABatch() {
        // The row takes three versions, and a second product is added to check that batches stay
        // on this row.
        val (showId, item) = showWithVersions("13940000009", "羊毛围巾", "双面可戴", "冬季专场", 3)
        val api = ApiClient.get()
        val other = await { api.createProduct(ProductRequest(null, "毛线手套", "加绒", "¥29", null, null)) }.body()!!.data!!
        await { api.addLiveShowProduct(showId, AddLiveShowProductRequest(other.id)) }

        // The console's product panel lists its versions page by page and opens the versions screen from its menu.
        val console = console(showId)
        waitFor { console.scriptWorkspace.panels[item] != null }
        val panel = console.scriptWorkspace.panels.getValue(item)
        panel.choice.performClick()
        // The version list has one entry per target version, here three, numbered from 1.
        waitFor { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.listView?.adapter?.count == 3 }
        val pages = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals("第 3 份 · 未生成", pages.adapter.getItem(2))
        pages.performItemClick(pages.adapter.getView(2, null, pages), 2, 2L)
        // Picking position 2 selects version 3.
        waitFor { panel.selected == 3 }
        panelMenu(console, item, "管理全部版本")
        // The menu entry starts the versions screen for a result; its intent builds
        // ScriptVersionsActivity.
        val versions = Robolectric.buildActivity(ScriptVersionsActivity::class.java, shadowOf(console).nextStartedActivityForResult.intent).setup().get()
        waitFor { versions.status.text.contains("目标 3 版 · 已生成 0") }
        fun button(text: String, root: View = versions.window.decorView) = views(root).filterIsInstance<android.widget.Button>().first { it.text == text }
        // The batch covers this product only.
        button("批量生成缺失脚本").performClick()
        confirm()
        waitFor { versions.status.text.contains("已生成 3") && versions.status.text.contains("completed 3/3") }
        // The other product's generated count is still 0; a missing summary counts as 0.
        assertEquals(0, await { api.liveShow(showId) }.body()!!.data!!.products.first { it.product?.id == other.id }.scriptSummary?.generatedCount ?: 0)

        // A version's review opens the review screen on that version; clearing it asks first.
        button("管理第 1 版").performClick()
        button("审查与 AI 优化文案", (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).window!!.decorView).performClick()
        val reviewIntent = shadowOf(versions).nextStartedActivity
        // The review screen is opened on version 1 by the review_version_index extra.
        assertEquals(1, reviewIntent.getIntExtra("review_version_index", -1))
        val review = Robolectric.buildActivity(ScriptReviewActivity::class.java, reviewIntent).setup().get()
        waitFor { review.findViewById<TextView>(R.id.review_summary).text.contains("需修改 0 段") }
        button("管理第 1 版").performClick()
        button("清除此版本", (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).window!!.decorView).performClick()
        confirm()
        // Clearing a version lowers the generated count from 3 to 2.
        waitFor { versions.status.text.contains("已生成 2") }
        // Confirming every version stops at the cleared one, by name.
        button("确认全部目标版本").performClick()
        confirm()
        // Confirming all versions stops at the cleared version and names it.
        waitFor { versions.status.text == "第 1 版尚未生成" }

        // A fourth script taken on later can be stepped to from the third.
        await { api.updateScriptCount(showId, item, com.google.gson.JsonObject().apply { addProperty("script_count_override", 4) }) }
        console.findViewById<View>(R.id.btn_refresh_show).performClick()
        waitFor { panel.product.effectiveScriptCount == 4 && !panel.loading }
        // With four target versions, the panel can step forward from version 3.
        assertTrue(panel.next.isEnabled)
    }
}
