/*
 * Runs one live show on one screen: loading or creating it, editing config, products and scripts,
 * generating and polling audio, and going live, attaching, interjecting or stopping. Server calls
 * mostly go through launchShowRequest, which shows a pending hint, unwraps the reply and passes
 * the returned show to a callback that usually reaches applyShow. applyShow replaces currentShow,
 * bumps showDataRevision and calls renderShow, which redraws the fields and product rows and then
 * calls updateActionState. That method enables each control from LiveShowActionPolicy over
 * facts(), built from currentShow, lastAudio, the live control snapshot and the billing lease. A
 * new show goes through a four-step wizard that reuses these controls.
 */
package com.valnerex.danmaku.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.AddLiveShowProductRequest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ApiResponse
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.CreditQuoteRequest
import com.valnerex.danmaku.api.GenerateLiveShowScriptRequest
import com.valnerex.danmaku.api.LiveShowAudio
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.Product
import com.valnerex.danmaku.api.ReorderLiveShowProductsRequest
import com.valnerex.danmaku.api.SaveLiveShowScriptDraftRequest
import com.valnerex.danmaku.api.ScriptApiError
import com.valnerex.danmaku.api.UpdateLiveShowProductRequest
import com.valnerex.danmaku.api.UpdateLiveShowRequest
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.scriptData
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.billing.LiveBillingLease
import com.valnerex.danmaku.live.LiveControlSnapshot
import com.valnerex.danmaku.live.LiveControlState
import com.valnerex.danmaku.live.LiveRuntimeService
import com.valnerex.danmaku.live.LiveStage
import com.valnerex.danmaku.player.PlaybackSpeedControl
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Response
import com.valnerex.danmaku.api.LiveRoleDto
import com.valnerex.danmaku.api.VoiceCharacter

/**
 * A null or blank id reads as not selected; an id absent from the list reads as no longer valid,
 * so a voice missing from the catalog is flagged rather than shown as unselected.
 */
fun voiceDisplayText(voiceCharacterId: String?, voices: List<VoiceCharacter>) =
    voiceCharacterId?.takeIf { it.isNotBlank() }?.let { selected ->
        voices.find { it.id == selected }?.let { "主播音色：${it.name}" }
            ?: "主播音色：已失效，请重新选择"
    } ?: "主播音色：未选择"

/**
 * Same three cases as voiceDisplayText, with the assistant label.
 */
fun assistantVoiceDisplayText(voiceCharacterId: String?, voices: List<VoiceCharacter>) =
    voiceCharacterId?.takeIf { it.isNotBlank() }?.let { selected ->
        voices.find { it.id == selected }?.let { "助播音色：${it.name}" }
            ?: "助播音色：已失效，请重新选择"
    } ?: "助播音色：未选择"

/**
 * Returns the trimmed demo URL, or null when it is absent or only whitespace.
 */
fun voicePreviewSource(voice: VoiceCharacter) = voice.demoUrl?.trim()?.takeIf(String::isNotEmpty)

/**
 * Unlike the voice texts, an unknown or null role id simply reads as not selected; there is no
 * separate no-longer-valid case.
 */
fun liveRoleDisplayText(liveRoleId: String?, roles: List<LiveRoleDto>) =
    roles.find { it.id == liveRoleId }?.let { "角色：${it.name}" } ?: "角色：未选择"

/**
 * Only the failed status shows the error, falling back to a generic retry text when it is null or
 * blank; cancelled has its own text; every other status, unknown ones included, is reported as
 * queued.
 */
fun interjectionSubmissionMessage(status: String, error: String?) = when (status) {
    "failed" -> "插话生成失败：${error?.takeIf(String::isNotBlank) ?: "语音合成失败，请重试"}"
    "cancelled" -> "插话已取消"
    else -> "插话已加入队列，不会打断当前音频"
}

/**
 * Any style other than sales or gentle, null included, maps to the natural default label.
 */
fun liveTtsStyleDisplayText(style: String?) = when (style) {
    "sales" -> "热情销售"
    "gentle" -> "温柔讲解"
    else -> "自然直播"
}

/** Returns a support notice only when the voice catalog proves the item lacks emotion support.
 *  An unknown voice yields no notice. */
internal fun emotionSupportHint(voiceId: String?, voices: List<VoiceCharacter>): String =
    if (voices.find { it.id == voiceId }?.supportsEmotion == false) {
        "\n暂不支持情绪风格，按原音色播报"
    } else {
        ""
    }

/**
 * One live show: its config, products and scripts, audio, and going live. Most steps live in
 * files of their own (LoadAllForShow, RefreshAudioTask, GenerateScriptAction, …) that reach the
 * members below.
 */
class ShowConsoleActivity : AppCompatActivity() {
    /**
     * Wizard steps in order; the ordinal drives the step counter, the progress bar and whether the
     * previous button is enabled.
     */
    enum class NewShowWizardStep { CONFIG, PRODUCTS, SCRIPTS, AUDIO }

    /**
     * Not set until a load finishes or the wizard builds a blank draft, so updateActionState and
     * renderProducts check isInitialized before touching it.
     */
    lateinit var currentShow: LiveShowDto
    /**
     * Empty until a show is loaded or created; refreshAudio returns early while it is blank.
     */
    var showId: String = ""
    /**
     * Incremented by every applyShow; the load and post-stop refresh tasks receive the value
     * current when they are launched.
     */
    var showDataRevision = 0
    /**
     * Incremented in applySavedVoiceConfig when a saved config changes main audio, before
     * refreshAudio; RefreshAudioTask receives the value current at launch.
     */
    var audioConfigRevision = 0
    lateinit var scriptWorkspace: LiveScriptWorkspace
    var library: List<Product> = emptyList()
    var liveRoles: List<LiveRoleDto> = emptyList()
    /**
     * Last audio status rendered; null means audio is not yet known, which facts() reports as
     * audioKnown false. It is cleared when a voice change alters main audio.
     */
    var lastAudio: LiveShowAudio? = null
    lateinit var tvAudioProgress: TextView
    /**
     * Dialect codes the spinners show; renderShow recomputes them from the pending value, then the
     * show's saved value, then default.
     */
    var selectedDialect = "default"
    var selectedAssistantDialect = "default"
    /**
     * Spinner choices not yet saved; any non-null value marks the save button as having unsaved
     * changes, and applySavedVoiceConfig clears both.
     */
    var pendingDialect: String? = null
    var pendingAssistantDialect: String? = null
    /**
     * Raised in refreshShowAfterRuntimeStop just before its task is launched.
     */
    var runtimeStopRefreshInFlight = false
    /**
     * Raised by stopShow when the runtime is ended remotely; facts() then reports stopping.
     */
    var endingRuntime = false
    /**
     * Room-link resolution started by goLive; a new press cancels the previous job, and onDestroy
     * runs CancelRoomResolution.
     */
    var roomResolutionJob: Job? = null
    /**
     * Unsaved single-script edits keyed by product id; draftScriptVersions holds, under the same
     * key, the product updatedAt each edit started from, and clearScriptDraft removes both
     * together.
     */
    val draftScriptEdits = mutableMapOf<String, List<String>>()
    val draftScriptVersions = mutableMapOf<String, String>()
    /**
     * Product ids whose script generation is in flight; a false return from add() makes
     * generateScript ignore a second press for the same product.
     */
    val generatingScriptIds = mutableSetOf<String>()
    val interjectionSubmission = LiveInterjectionSubmission()
    /**
     * Text kept when the interject dialog is cancelled, so reopening the dialog restores it.
     */
    var interjectionDraft = ""
    private var voices: List<VoiceCharacter> = emptyList()
    /**
     * Null when the screen opened an existing show; updateActionState then always shows the audio
     * generation actions.
     */
    private var step: NewShowWizardStep? = null
    /**
     * Read from the launch intent; openPendingInterject clears it the first time interjecting is
     * allowed, so the dialog opens on its own at most once.
     */
    private var openInterject = false
    /**
     * The single audio refresh job; refreshAudio cancels it before launching a new one.
     */
    private var audioJob: Job? = null
    /**
     * Delayed re-poll; scheduleAudioPoll skips scheduling while one is still active, and onPause
     * cancels it.
     */
    private var audioPoll: Job? = null
    /**
     * Player for the current segment preview; its listeners compare against this field to ignore
     * events from a player that has been replaced.
     */
    private var preview: MediaPlayer? = null
    private lateinit var reorderButton: android.widget.Button
    private lateinit var replyPanel: LiveReplyPanel
    private lateinit var reviewLauncher: ActivityResultLauncher<Intent>
    private lateinit var llProducts: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_console)
        tvAudioProgress = findViewById(R.id.tv_audio_progress)
        llProducts = findViewById(R.id.ll_products)
        replyPanel = LiveReplyPanel(this, findViewById(R.id.reply_panel))
        // A result with data first updates the workspace, with a negative review index turned into
        // null; the show is then refetched in every case, even when the review screen returned no
        // data.
        reviewLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.data?.let { data ->
                scriptWorkspace.reviewReturned(
                    data.getStringExtra("product_id").orEmpty(),
                    data.getIntExtra("review_version_index", -1).takeIf { it >= 0 },
                    data.getBooleanExtra("applied", false),
                )
            }
            launchShowRequest("正在刷新…", "刷新失败", { fetchCurrentShow() }, { applyReviewedShow(it) })
        }
        // The callbacks read currentShow and currentActions() only when called, so the workspace
        // can be built before any show exists; edits, enabling toggles, removal, change resolution
        // and action redraws all route back into this activity.
        scriptWorkspace = LiveScriptWorkspace(
            this, { currentShow }, { currentActions().editContent }, { refreshShowAndAudioNow() },
            { reviewLauncher.launch(it) }, { _, product -> editProductMaterial(product) },
            { product, on ->
                launchShowRequest("正在更新商品…", "更新失败", {
                    ApiClient.get().updateLiveShowProduct(currentShow.id, product.id, UpdateLiveShowProductRequest(enabled = on))
                }, { applyShowFromProductSettings(it) })
            },
            { product -> confirmRemove(product) },
            { action -> resolveChanges(action) },
            { updateActionState() },
        )
        // Buttons are bound before any show exists; updateActionState returns early until
        // currentShow is set.
        bindActions()
        // Collects LiveControlState changes in lifecycleScope, so collection ends when the
        // activity is destroyed.
        lifecycleScope.launch { LiveControlState.flow.collect(PlaybackStateCollector(this@ShowConsoleActivity)) }
        val id = intent.getStringExtra(EXTRA_SHOW_ID)
        openInterject = intent.getBooleanExtra(EXTRA_OPEN_INTERJECT, false)
        // An existing show id wins over the wizard flag; with neither extra the screen closes
        // through FinishActivityAction.
        when {
            id != null -> {
                showId = id
                // The load receives the revision current at launch.
                lifecycleScope.launch { loadAllForShow(showId, this@ShowConsoleActivity, showDataRevision) }
            }
            intent.getBooleanExtra(EXTRA_NEW_SHOW_WIZARD, false) -> {
                // A blank-id draft serves the wizard until createWizardShow saves it; while the id
                // is blank, adding products stays disabled and the role and voice pickers change
                // only this local copy.
                currentShow = LiveShowDto(id = "", title = "", status = "draft", liveRoleId = "", voiceCharacterId = null,
                    assistantVoiceCharacterId = null, roomUrl = null, runtimeId = null, lastError = null, createdAt = null,
                    updatedAt = null, products = emptyList())
                lifecycleScope.launch {
                    // Each fetch is wrapped on its own, so a failed role list does not stop the
                    // product library or voices from loading; a failure leaves that list empty.
                    runCatching { liveRoles = ApiClient.get().liveRoles().dataOrNull()?.items.orEmpty() }
                    runCatching { library = ApiClient.get().products(status = "active", pageSize = 100).dataOrNull()?.items.orEmpty() }
                    refreshVoiceCatalog()
                    renderShow()
                }
                // The step is set at once, before the coroutine above has loaded roles, products
                // and voices; renderShow runs again when they arrive.
                setWizardStep(NewShowWizardStep.CONFIG)
                hideLoading()
            }
            else -> FinishActivityAction(this)()
        }
    }

    override fun onResume() {
        super.onResume()
        // The workspace resumes only for a saved show; a blank wizard draft or a show still
        // loading skips it.
        if (::currentShow.isInitialized && currentShow.id.isNotBlank()) scriptWorkspace.resume()
        replyPanel.resume()
    }

    override fun onPause() {
        scriptWorkspace.stop()
        replyPanel.pause()
        // false skips re-rendering the product rows while pausing.
        stopAudioPreview(false)
        audioPoll?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        scriptWorkspace.clear()
        CancelRoomResolution(this)()
        super.onDestroy()
    }

    @Deprecated("Back closes the console.")
    override fun onBackPressed() = BackPressedFinishAction(this)()

    private fun bindActions() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_refresh_show).setOnClickListener {
            lifecycleScope.launch { loadAllForShow(showId, this@ShowConsoleActivity, showDataRevision) }
        }
        findViewById<View>(R.id.btn_save_config).setOnClickListener { saveConfig() }
        findViewById<View>(R.id.btn_save_interactions).setOnClickListener {
            val greet = findViewById<CheckBox>(R.id.cb_greet).isChecked
            val tell = findViewById<CheckBox>(R.id.cb_tell_time).isChecked
            launchShowRequest("正在保存互动设置…", "保存失败", { updateLiveShowRemote(LiveShowRequestFactory.interactions(greet, tell)) },
                { applyPlaybackSettingSaved(it) })
        }
        findViewById<View>(R.id.btn_pick_live_role).setOnClickListener { pickLiveRole() }
        findViewById<View>(R.id.btn_pick_voice).setOnClickListener { pickVoice(assistant = false) }
        findViewById<View>(R.id.btn_pick_assistant_voice).setOnClickListener { pickVoice(assistant = true) }
        findViewById<View>(R.id.btn_add_product).setOnClickListener { pickProduct() }
        // The products header also reorders them: the product picked moves to the front.
        reorderButton = android.widget.Button(this, null, android.R.attr.borderlessButtonStyle).apply { text = "调整顺序"; setOnClickListener { reorderProducts() } }
        (findViewById<View>(R.id.btn_add_product).parent as android.view.ViewGroup).addView(reorderButton)
        // Audio generation goes through resolveChanges, so unsaved script drafts are saved first
        // or the press is dropped.
        findViewById<View>(R.id.btn_generate_audio).setOnClickListener { resolveChanges(GenerateAudioAction(this)) }
        findViewById<View>(R.id.btn_audio_retry).setOnClickListener { RetryAudioAction(this)() }
        findViewById<View>(R.id.btn_audio_cancel).setOnClickListener {
            lifecycleScope.launch {
                // A successful cancel renders the returned audio; an error body shows its API
                // message, and a thrown failure its user-facing text.
                runCatching { ApiClient.get().cancelLiveShowAudio(showId) }.onSuccess { r -> r.dataOrNull()?.let { renderAudio(it) } ?: showHint(r.apiErrorMessage()) }
                    .onFailure { showHint(it.userFacingError()) }
            }
        }
        findViewById<View>(R.id.btn_go_live).setOnClickListener { goLive() }
        findViewById<View>(R.id.btn_enter_live).setOnClickListener { enterLive() }
        findViewById<View>(R.id.btn_interject).setOnClickListener { openInterjectDialog() }
        findViewById<View>(R.id.btn_stop_show).setOnClickListener { stopShow() }
        findViewById<View>(R.id.btn_wizard_next).setOnClickListener { wizardNext() }
        findViewById<View>(R.id.btn_wizard_previous).setOnClickListener {
            // Moves back one ordinal; on the first step getOrNull(-1) is null and nothing happens.
            step?.let { current -> NewShowWizardStep.values().getOrNull(current.ordinal - 1)?.let(::setWizardStep) }
        }
        // The bar starts at the default speed; dragging only updates the label, and the speed is
        // sent to the runtime service on release, and only while the stop action is available.
        findViewById<SeekBar>(R.id.sb_playback_speed).apply {
            max = PlaybackSpeedControl.MAX_PROGRESS
            progress = PlaybackSpeedControl.toProgress(PlaybackSpeedControl.DEFAULT)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                    this@ShowConsoleActivity.findViewById<TextView>(R.id.tv_playback_speed).text = PlaybackSpeedControl.label(PlaybackSpeedControl.fromProgress(value))
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) {
                    if (currentActions().stop) startService(LiveRuntimeService.setPlaybackSpeedIntent(this@ShowConsoleActivity, PlaybackSpeedControl.fromProgress(bar.progress)))
                }
            })
        }
    }

    fun setWizardStep(step: NewShowWizardStep) {
        this.step = step
        findViewById<View>(R.id.wizard_navigation).visibility = View.VISIBLE
        // e.g. PRODUCTS has ordinal 1 and shows step 2 of 4.
        findViewById<TextView>(R.id.tv_wizard_progress).text = "第 ${step.ordinal + 1}/${NewShowWizardStep.values().size} 步"
        findViewById<TextView>(R.id.tv_wizard_title).text = when (step) {
            NewShowWizardStep.CONFIG -> "填写场次信息"
            NewShowWizardStep.PRODUCTS -> "选择商品"
            NewShowWizardStep.SCRIPTS -> "生成并确认脚本"
            NewShowWizardStep.AUDIO -> "生成音频并开播"
        }
        // Each of the four steps adds 25, so AUDIO fills the bar to 100.
        findViewById<ProgressBar>(R.id.wizard_progress).progress = (step.ordinal + 1) * 25
        findViewById<View>(R.id.btn_wizard_previous).isEnabled = step.ordinal > 0
        // Products re-render because versioned rows are bound differently on the PRODUCTS step.
        renderProducts()
        updateActionState()
    }

    private fun wizardNext() {
        when (step) {
            // The first Next on this step creates the show; once it has an id, Next saves the
            // config and moves on only from the save callback.
            NewShowWizardStep.CONFIG -> if (currentShow.id.isBlank()) createWizardShow() else saveConfig { setWizardStep(NewShowWizardStep.PRODUCTS) }
            NewShowWizardStep.PRODUCTS -> setWizardStep(NewShowWizardStep.SCRIPTS)
            // Approval covers enabled products only, with WizardAdvanceAfterRefresh handed over as
            // the follow-up.
            NewShowWizardStep.SCRIPTS -> scriptWorkspace.approveThen(currentShow.products.filter { it.enabled }, WizardAdvanceAfterRefresh(this))
            NewShowWizardStep.AUDIO -> goLive()
            null -> Unit
        }
    }

    private fun createWizardShow() {
        val title = findViewById<EditText>(R.id.et_title).text.toString().trim()
        val room = findViewById<EditText>(R.id.et_room_url).text.toString().trim()
        // Falls back to the first role and to the first ready voice when none was picked, so only
        // an empty list blocks creation.
        val role = currentShow.liveRoleId.ifBlank { liveRoles.firstOrNull()?.id.orEmpty() }
        val voice = currentShow.voiceCharacterId ?: voices.firstOrNull { it.isReady }?.id
        // An empty title is reported ahead of a missing role or voice.
        if (title.isEmpty() || voice == null || role.isEmpty()) {
            showHint(if (title.isEmpty()) "请填写场次名称" else "请先选择直播角色和声音")
            return
        }
        // The assistant voice defaults to the host voice, and any dialect not picked defaults to
        // default.
        val request = LiveShowRequestFactory.wizardConfig(title, room, role, voice, currentShow.assistantVoiceCharacterId ?: voice, "normal_loop",
            findViewById<CheckBox>(R.id.cb_greet).isChecked, findViewById<CheckBox>(R.id.cb_tell_time).isChecked,
            pendingDialect ?: "default", pendingAssistantDialect ?: "default")
        launchShowRequest("正在创建场次…", "创建失败", { ApiClient.get().createLiveShow(request) }, {
            // applyShow sets showId here, so refreshAudio no longer returns early.
            applyShow(it)
            refreshAudio()
            setWizardStep(NewShowWizardStep.PRODUCTS)
        })
    }

    /**
     * Failures are swallowed and the previous list is kept; the show's chosen voice ids are passed
     * so voices absent from the catalog are fetched as well.
     */
    suspend fun refreshVoiceCatalog() {
        runCatching {
            voices = loadCurrentVoiceCatalog(ApiClient.get(), listOfNotNull(currentShow.voiceCharacterId, currentShow.assistantVoiceCharacterId))
        }
    }

    fun renderShow() {
        val show = currentShow
        selectedDialect = pendingDialect ?: show.voiceDialect ?: "default"
        selectedAssistantDialect = pendingAssistantDialect ?: show.assistantVoiceDialect ?: "default"
        findViewById<TextView>(R.id.tv_show_id).text = show.id
        findViewById<TextView>(R.id.tv_readonly_title).text = show.title
        findViewById<TextView>(R.id.tv_readonly_room_url).text = show.roomUrl.orEmpty()
        // The title is overwritten only for a saved show whose field text differs; the room URL
        // only fills an empty field, keeping what the user typed.
        findViewById<EditText>(R.id.et_title).apply { if (text.toString() != show.title && show.id.isNotBlank()) setText(show.title) }
        findViewById<EditText>(R.id.et_room_url).apply { if (show.id.isNotBlank() && text.isNullOrBlank()) setText(show.roomUrl.orEmpty()) }
        findViewById<TextView>(R.id.tv_live_role).text = liveRoleDisplayText(show.liveRoleId, liveRoles)
        findViewById<TextView>(R.id.tv_voice).text = voiceDisplayText(show.voiceCharacterId, voices) + emotionSupportHint(show.voiceCharacterId, voices)
        findViewById<TextView>(R.id.tv_assistant_voice).text = assistantVoiceDisplayText(show.assistantVoiceCharacterId, voices)
        // Each spinner is rebuilt from its voice's dialect options with the selected code.
        bindDialect(findViewById(R.id.sp_voice_dialect), show.voiceCharacterId, selectedDialect, assistant = false)
        bindDialect(findViewById(R.id.sp_assistant_voice_dialect), show.assistantVoiceCharacterId, selectedAssistantDialect, assistant = true)
        findViewById<CheckBox>(R.id.cb_greet).isChecked = show.greetEnabled
        findViewById<CheckBox>(R.id.cb_tell_time).isChecked = show.tellTimeEnabled
        // facts() is built once here and shared by both labels.
        val facts = facts()
        findViewById<TextView>(R.id.tv_show_phase).text = LiveShowActionPolicy.preparationLabel(facts)
        findViewById<TextView>(R.id.tv_show_status_hint).text = LiveShowActionPolicy.statusHint(facts)
        findViewById<TextView>(R.id.tv_product_summary).text = "商品 ${show.products.size} 个 · 启用 ${show.products.count { it.enabled }} 个"
        renderConfigSaveLabel()
        renderProducts()
        // The reply panel is bound only for a saved show, together with whether a runtime id
        // exists.
        if (show.id.isNotBlank()) replyPanel.bind(show.id, !show.runtimeId.isNullOrBlank())
        updateActionState()
    }

    private fun bindDialect(spinner: Spinner, voiceId: String?, selected: String, assistant: Boolean) {
        val options = dialectChoices(voices.firstOrNull { it.id == voiceId }?.dialectOptions, selected)
        // The listener is cleared before the adapter and selection are replaced and set again
        // afterwards.
        spinner.onItemSelectedListener = null
        spinner.adapter = DialectSpinnerAdapter(this, options, options.map { it.label }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // An unmatched code makes indexOfFirst return -1, which is raised to 0; dialectChoices
        // puts the selected code in the list, so this guards only that case.
        spinner.setSelection(options.indexOfFirst { it.code == selected }.coerceAtLeast(0))
        spinner.onItemSelectedListener = DialectSelectionListener(options, assistant, this)
    }

    fun renderConfigSaveLabel() {
        val pending = pendingDialect != null || pendingAssistantDialect != null
        findViewById<TextView>(R.id.btn_save_config).text = if (pending) "保存配置（未保存修改）" else "保存配置"
    }

    fun openPendingInterject() {
        if (openInterject && currentActions().interject) {
            openInterject = false
            openInterjectDialog()
        }
    }

    fun hideLoading() {
        findViewById<View>(R.id.state_loading).visibility = View.GONE
    }

    /**
     * The message goes both into the console hint text and into a short toast.
     */
    fun showHint(message: String) {
        findViewById<TextView>(R.id.tv_console_hint).text = message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Every show returned by the server passes through here: currentShow and showId are replaced,
     * showDataRevision goes up by one, and renderShow redraws everything.
     */
    fun applyShow(show: LiveShowDto) {
        currentShow = show
        showId = show.id
        showDataRevision += 1
        renderShow()
    }

    /**
     * Cancelling the previous job keeps at most one refresh running; the audio config revision
     * current at launch is passed to the task.
     */
    fun refreshAudio() {
        if (showId.isBlank()) return
        audioJob?.cancel()
        audioJob = lifecycleScope.launch { RefreshAudioTask(showId, audioConfigRevision, this@ShowConsoleActivity)() }
    }

    /**
     * Returns whether audio is still running after rendering it.
     */
    fun renderAudio(audio: LiveShowAudio): Boolean {
        val previous = lastAudio
        // The earlier running flag and the new status both go to shouldRefreshShow, which decides
        // whether the show is refetched.
        val previousRunning = previous?.let(LiveShowAudioPollPolicy::isRunning) == true
        lastAudio = audio
        tvAudioProgress.text = "音频 ${audio.readySegments}/${audio.totalSegments} 段已就绪" +
            if (LiveShowAudioPollPolicy.isRunning(audio)) " · 生成中" else ""
        val titles = currentShow.products.associate { it.id to ProductTitleSelector(it).toString() }
        // Failed segments or jobs switch the summary to a reason text that names products by
        // title; otherwise it repeats the progress line, e.g. 3 of 10 segments ready plus the
        // generating suffix.
        findViewById<TextView>(R.id.tv_audio_summary).text =
            if (audio.failedSegments > 0 || audio.failedJobs > 0) LiveShowAudioFailure.reasonText(audio, titles) else tvAudioProgress.text
        if (LiveShowAudioPollPolicy.shouldRefreshShow(previousRunning, audio)) {
            // The refetched show goes through applyShow; errors are ignored.
            lifecycleScope.launch { runCatching { ApiClient.get().liveShow(showId).dataOrNull()?.let(::applyShow) } }
        }
        // What the product rows may do depends on the audio state (editing needs it known); an
        // unchanged poll leaves the rows as they are.
        if (audio != previous) renderProducts()
        updateActionState()
        return LiveShowAudioPollPolicy.isRunning(audio)
    }

    fun scheduleAudioPoll() {
        // While a poll is waiting, further calls do nothing; after AUDIO_POLL_MS the poll calls
        // refreshAudio.
        if (audioPoll?.isActive == true) return
        audioPoll = lifecycleScope.launch {
            delay(AUDIO_POLL_MS)
            refreshAudio()
        }
    }

    /**
     * Unlike refreshAudio this runs in the caller's coroutine and waits for both steps; nothing
     * here catches, so exceptions reach the caller.
     */
    suspend fun refreshShowAndAudioNow() {
        ApiClient.get().liveShow(showId).dataOrNull()?.let(::applyShow)
        RefreshAudioTask(showId, audioConfigRevision, this)()
    }

    fun resetAudioPreview() = stopAudioPreview(true)

    private fun previewSegment(url: String, index: Int) {
        // Any running preview is released first, so only one plays at a time.
        stopAudioPreview(false)
        val player = MediaPlayer()
        preview = player
        player.setOnPreparedListener { if (preview === it) { it.start(); showHint("正在试听第 ${index + 1} 段") } }
        player.setOnCompletionListener { if (preview === it) stopAudioPreview(false) }
        try {
            player.setDataSource(url)
            player.prepareAsync()
        } catch (_: Exception) {
            stopAudioPreview(false)
            showHint("试听失败，请重试")
        }
    }

    /**
     * Releases the player, stops the workspace previews and redraws the product rows only when
     * render is true.
     */
    fun stopAudioPreview(render: Boolean) {
        preview?.release()
        preview = null
        scriptWorkspace.stopPreview()
        if (render) renderProducts()
    }

    private fun facts(): LiveShowFacts {
        val rid = currentShow.runtimeId
        // One snapshot is read so all facts agree with the same moment.
        val snapshot = LiveControlState.snapshot()
        val products = currentShow.products
        // audioKnown separates no status yet from an empty one; locallyAttached needs the snapshot
        // to be LIVE for this same show and runtime id; canControlRuntime ignores the lease while
        // BillingV2 is off; stopping merges the local remote-end flag, a pending stop and a
        // stopping lease.
        return LiveShowFacts(
            audioKnown = lastAudio != null,
            audioRunning = lastAudio?.let(LiveShowAudioPollPolicy::isRunning) == true,
            hasRuntime = !rid.isNullOrBlank(),
            scriptsApproved = LiveShowAudioQuantity.allEnabledScriptsApproved(products),
            audioReady = LiveShowAudioReadiness.isReady(products, lastAudio),
            hasRetryableAudio = (lastAudio?.failedSegments ?: 0) > 0 || (lastAudio?.failedJobs ?: 0) > 0,
            locallyAttached = rid != null && snapshot.showId == currentShow.id && snapshot.runtimeId == rid && snapshot.stage == LiveStage.LIVE,
            canControlRuntime = rid != null && (!BillingV2.enabled || LiveBillingLease.owns(rid)),
            leaseValid = LiveBillingLease.canPlay(rid),
            stopping = endingRuntime || snapshot.stopPending || (rid != null && LiveBillingLease.stopping(rid)),
        )
    }

    /**
     * Built from fresh facts on every call; nothing is cached.
     */
    internal fun currentActions(): LiveShowActions = LiveShowActionPolicy.forShow(facts())

    fun updateActionState() {
        if (!::currentShow.isInitialized) return
        val actions = currentActions()
        // Config controls share one flag and interaction controls another, so the two groups can
        // be enabled independently.
        listOf(R.id.btn_save_config, R.id.btn_pick_live_role, R.id.btn_pick_voice, R.id.btn_pick_assistant_voice,
            R.id.sp_voice_dialect, R.id.sp_assistant_voice_dialect).forEach { findViewById<View>(it).isEnabled = actions.editNormalConfig }
        listOf(R.id.cb_greet, R.id.cb_tell_time, R.id.btn_save_interactions).forEach { findViewById<View>(it).isEnabled = actions.editInteractions }
        // Adding products also needs a saved show; reordering needs at least two products.
        findViewById<View>(R.id.btn_add_product).isEnabled = actions.editContent && currentShow.id.isNotBlank()
        reorderButton.isEnabled = actions.editContent && currentShow.products.size > 1
        findViewById<View>(R.id.btn_generate_audio).isEnabled = actions.generateAudio
        findViewById<View>(R.id.btn_audio_retry).isEnabled = actions.retryAudio
        findViewById<View>(R.id.btn_audio_cancel).isEnabled = actions.cancelAudio
        findViewById<View>(R.id.btn_go_live).isEnabled = actions.goLive
        findViewById<View>(R.id.btn_enter_live).isEnabled = actions.attach
        findViewById<View>(R.id.btn_interject).isEnabled = actions.interject
        findViewById<View>(R.id.btn_stop_show).isEnabled = actions.stop
        // Outside the wizard the audio actions are always visible; inside, the policy decides,
        // told whether this is the AUDIO step.
        findViewById<View>(R.id.audio_generation_actions).visibility =
            if (step == null || LiveShowWizardAudioPolicy.showGenerationActions(step == NewShowWizardStep.AUDIO, actions)) View.VISIBLE else View.GONE
    }

    fun renderPlaybackStatus(snapshot: LiveControlSnapshot) {
        // The snapshot message is appended only when the monitor policy allows it and the message
        // is not blank.
        val label = snapshot.playbackLabel(currentShow.id, currentShow.runtimeId)
        findViewById<TextView>(R.id.tv_playback).text =
            if (LiveMonitorStatusPolicy.canReplaceRuntimeStatus(snapshot) && snapshot.message.isNotBlank()) "$label · ${snapshot.message}" else label
    }

    fun refreshShowAfterRuntimeStop() {
        // The flag is raised before the task is launched with the current show revision.
        runtimeStopRefreshInFlight = true
        lifecycleScope.launch { RefreshShowAfterRuntimeStopTask(showId, this@ShowConsoleActivity, showDataRevision)() }
    }

    fun currentRuntimeTarget(): String? = currentShow.runtimeId

    fun requestGoLive(roomUrl: String, onStarted: () -> Unit) {
        lifecycleScope.launch {
            try {
                // Asks the server to go live, applies the show it returns, starts the foreground
                // runtime service for the returned runtime and opens LiveActivity; onStarted runs
                // only after all of these.
                val result = ApiClient.get().goLiveShow(showId).scriptData()
                result.show?.let(::applyShow)
                ContextCompat.startForegroundService(this@ShowConsoleActivity,
                    LiveRuntimeService.attachIntent(this@ShowConsoleActivity, result.runtimeId, showId, LiveRoomUrl.platformCode(roomUrl), roomUrl))
                startActivity(LiveActivity.openIntent(this@ShowConsoleActivity).putExtra("runtime_id", result.runtimeId))
                onStarted()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showHint("开播失败：${e.userFacingError()}")
            }
        }
    }

    private fun goLive() {
        val input = findViewById<EditText>(R.id.et_room_url).text.toString()
        // A second press cancels an unfinished resolution, so only the latest input is acted on.
        roomResolutionJob?.cancel()
        roomResolutionJob = lifecycleScope.launch {
            showHint("正在解析直播间…")
            when (val r = resolveRoomLink(input)) {
                is RoomResolution.Failure -> ResolveRoomInputError(this@ShowConsoleActivity)(r.error.message)
                is RoomResolution.Success ->
                    if (r.roomUrl != currentShow.roomUrl) {
                        // A changed room URL is saved first and going live continues in the save
                        // callback; an unchanged one goes live directly.
                        launchShowRequest("正在保存直播间…", "保存失败", { updateLiveShowRoomUrl(r.roomUrl) },
                            { applyUpdatedShowAndGoLive(it, r.roomUrl, startLiveEmptyCallback) })
                    } else {
                        requestGoLive(r.roomUrl, startLiveEmptyCallback)
                    }
            }
        }
    }

    private fun enterLive() {
        // Without a runtime id nothing happens; when locally attached the live screen is just
        // reopened, otherwise the runtime service is attached to the existing runtime first.
        val rid = currentShow.runtimeId ?: return
        if (facts().locallyAttached) {
            startActivity(LiveActivity.openIntent(this))
        } else {
            val room = currentShow.roomUrl.orEmpty()
            ContextCompat.startForegroundService(this, LiveRuntimeService.attachIntent(this, rid, showId, LiveRoomUrl.platformCode(room), room))
            startActivity(LiveActivity.openIntent(this).putExtra("runtime_id", rid))
        }
    }

    private fun stopShow() {
        // A locally attached runtime is stopped through the service; otherwise endingRuntime is
        // raised and the buttons redrawn before the remote end starts, so the stopping fact
        // already holds.
        val rid = currentShow.runtimeId ?: return
        if (facts().locallyAttached) {
            startService(LiveRuntimeService.stopIntent(this, rid))
        } else {
            endingRuntime = true
            updateActionState()
            lifecycleScope.launch { endRuntimeAction(currentShow.id, rid) }
        }
    }

    private fun openInterjectDialog() {
        val rid = currentShow.runtimeId ?: return
        val input = EditText(this).apply { setText(interjectionDraft); hint = "输入要插播的话"; minLines = 2 }
        val dialog = MaterialAlertDialogBuilder(this).setTitle("插话").setView(input)
            .setPositiveButton("发送", null).setNegativeButton("取消") { _, _ -> interjectionDraft = input.text.toString() }.create()
        dialog.setOnShowListener {
            val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Replacing the positive button's click listener after show removes its default
            // dismiss, so sending does not close the dialog; interjectAction receives the dialog.
            send.setOnClickListener {
                lifecycleScope.launch {
                    // The guard passed here is true only while the dialog is open, the runtime id
                    // is still rid and interjecting is still allowed.
                    interjectAction(send, input, currentShow.id to rid, input.text.toString(),
                        { dialog.isShowing && currentShow.runtimeId == rid && currentActions().interject }, dialog)
                }
            }
        }
        dialog.show()
    }

    private fun saveConfig(onSaved: () -> Unit = saveConfigNoOp) {
        val old = currentShow
        // Role and voices come from the current show, since the pickers save them on their own;
        // title, room and dialects come from the form, with pending dialects preferred.
        val patch = LiveShowRequestFactory.configChanges(old, findViewById<EditText>(R.id.et_title).text.toString(),
            findViewById<EditText>(R.id.et_room_url).text.toString(), old.liveRoleId, old.voiceCharacterId, old.assistantVoiceCharacterId,
            pendingDialect ?: selectedDialect, pendingAssistantDialect ?: selectedAssistantDialect)
        // Kept as a lambda so it can run at once or from the confirmation dialog.
        val save = {
            launchShowRequest("正在保存配置…", "保存失败", { updateLiveShowRemote(patch) },
                { applySavedConfig(it, patch.liveRoleId != null, LiveShowConfigAudioPolicy.mainAudioChanged(old, patch), onSaved) })
        }
        // Confirmation is asked only when the policy requires it for this change, such as a voice
        // or dialect change that, per the dialog text, clears generated audio.
        if (LiveShowConfigAudioPolicy.requiresConfirmation(old, patch)) {
            MaterialAlertDialogBuilder(this).setTitle("更换声音？").setMessage("更换声音或方言会清空已生成的音频，需要重新生成。")
                .setPositiveButton("继续保存") { _, _ -> save() }.setNegativeButton("取消", null).show()
        } else save()
    }

    private fun pickLiveRole() {
        if (liveRoles.isEmpty()) return showHint("暂无可选直播角色")
        MaterialAlertDialogBuilder(this).setTitle("直播角色").setItems(liveRoles.map { it.name }.toTypedArray()) { _, which ->
            val role = liveRoles[which].id
            // Before the show exists the pick only changes the local draft; afterwards it is saved
            // at once with the role flag set.
            if (currentShow.id.isBlank()) { currentShow = currentShow.copy(liveRoleId = role); renderShow() }
            else launchShowRequest("正在保存角色…", "保存失败", { updateLiveShowRemote(UpdateLiveShowRequest(liveRoleId = role)) },
                { applySavedConfig(it, true, false, saveConfigNoOp) })
        }.show()
    }

    private fun pickVoice(assistant: Boolean) {
        // Only ready voices are offered.
        val ready = voices.filter { it.isReady }
        if (ready.isEmpty()) return showHint("暂无可用声音，请先在声音页克隆")
        MaterialAlertDialogBuilder(this).setTitle(if (assistant) "助播声音" else "主播声音").setItems(ready.map { it.name }.toTypedArray()) { _, which ->
            val id = ready[which].id
            if (currentShow.id.isBlank()) {
                currentShow = if (assistant) currentShow.copy(assistantVoiceCharacterId = id) else currentShow.copy(voiceCharacterId = id)
                renderShow()
                return@setItems
            }
            // A new host voice is sent together with an assistant voice: the current one, or the
            // new host voice when none is set.
            val patch = if (assistant) LiveShowRequestFactory.assistantVoice(id)
            else LiveShowRequestFactory.hostVoice(id, currentShow.assistantVoiceCharacterId ?: id)
            launchShowRequest("正在保存声音…", "保存失败", { updateLiveShowRemote(patch) },
                { applySavedConfig(it, false, LiveShowConfigAudioPolicy.mainAudioChanged(currentShow, patch), saveConfigNoOp) })
        }.show()
    }

    private fun reorderProducts() {
        val products = currentShow.products.sortedBy { it.sortOrder }
        MaterialAlertDialogBuilder(this).setTitle("移到最前").setItems(products.map { ProductTitleSelector(it).toString() }.toTypedArray()) { _, which ->
            val order = listOf(products[which]) + (products - products[which])
            launchShowRequest("正在调整顺序…", "调整失败",
                { ApiClient.get().reorderLiveShowProducts(showId, ReorderLiveShowProductsRequest(order.map { it.id })) }, { applyShow(it) })
        }.show()
    }

    private fun pickProduct() {
        // Library items already in the show, matched by productId, are left out of the choices.
        val added = currentShow.products.map { it.productId }.toSet()
        val choices = library.filter { it.id !in added }
        if (choices.isEmpty()) return showHint("商品库中没有可添加的商品")
        MaterialAlertDialogBuilder(this).setTitle("添加商品").setItems(choices.map { it.title }.toTypedArray()) { _, which ->
            launchShowRequest("正在添加商品…", "添加失败",
                { ApiClient.get().addLiveShowProduct(currentShow.id, AddLiveShowProductRequest(choices[which].id)) }, { applyShow(it) })
        }.show()
    }

    private fun confirmRemove(product: LiveShowProduct) {
        MaterialAlertDialogBuilder(this).setTitle("移除商品？").setMessage("移除后该商品的脚本和音频不再用于本场。")
            .setPositiveButton("移除") { _, _ ->
                launchShowRequest("正在移除…", "移除失败", { RemoveProductRequest(this, product)() }, { RemoveProductApplied(this, product)(it) })
            }.setNegativeButton("取消", null).show()
    }

    private fun resolveChanges(action: () -> Unit) {
        // With unsaved script drafts the user must save first; saving then runs the action, and
        // cancelling drops it.
        if (!scriptWorkspace.hasDrafts) return action()
        MaterialAlertDialogBuilder(this).setTitle("有未保存的脚本修改").setMessage("先保存修改再继续？")
            .setPositiveButton("保存并继续") { _, _ -> scriptWorkspace.saveThen(action) }.setNegativeButton("取消", null).show()
    }

    /** The product-material dialog: price, promotion, stock and extra requirements. */
    private fun editProductMaterial(item: LiveShowProduct) {
        // The four inputs are in a fixed order that the destructuring at save depends on.
        val inputs = listOf("价格" to item.priceText, "优惠" to item.promotionText, "库存" to item.stockHint, "补充要求" to item.extraRequirements)
            .map { (hint, value) -> EditText(this).apply { this.hint = hint; setText(value.orEmpty()) } }
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; inputs.forEach(::addView) }
        val dialog = MaterialAlertDialogBuilder(this).setTitle("商品素材").setView(body)
            .setPositiveButton("保存", null).setNegativeButton("取消", null).create()
        dialog.show()
        // Setting the listener after show() replaces the button's default dismiss, so the dialog
        // stays open; ProductMaterialSubmit receives it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Every field is trimmed, and an empty one is sent as an empty string, not null.
            val (price, promotion, stock, extra) = inputs.map { it.text.toString().trim() }
            ProductMaterialSubmit(this, item, UpdateLiveShowProductRequest(priceText = price, promotionText = promotion, stockHint = stock, extraRequirements = extra), dialog)()
        }
    }

    fun clearScriptDraft(productId: String) {
        // Drops the edit and its base version together.
        draftScriptEdits.remove(productId)
        draftScriptVersions.remove(productId)
    }

    suspend fun applySavedVoiceConfig(show: LiveShowDto, mainAudioChanged: Boolean) {
        // Pending dialects are cleared because they are now saved.
        pendingDialect = null
        pendingAssistantDialect = null
        // When main audio changed, the revision goes up, the preview stops and the cached audio is
        // dropped before the new show renders; audio is then refetched.
        if (mainAudioChanged) {
            audioConfigRevision++
            stopAudioPreview(false)
            lastAudio = null
        }
        applyShow(show)
        // The catalog reloads after applyShow so it covers the show's newly chosen voice ids, and
        // renderShow runs again with it.
        refreshVoiceCatalog()
        renderShow()
        if (mainAudioChanged) refreshAudio()
    }

    /**
     * Returns null after showing a hint when quoting fails, and callers stop on null; cancellation
     * passes through.
     */
    suspend fun requireQuote(operation: String, quantity: Int): CreditQuote? = try {
        ApiClient.get().billingQuote(CreditQuoteRequest(operation, quantity)).scriptData()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showHint("获取报价失败：${e.userFacingError()}")
        null
    }

    suspend fun runShowRequest(
        message: String,
        failureMessage: String,
        block: suspend () -> Response<ApiResponse<LiveShowDto>>,
        onSuccess: suspend (LiveShowDto) -> Unit,
        onScriptError: ((ScriptApiError) -> Unit)? = null,
        failureText: (String) -> String = { "$failureMessage：$it" },
    ) {
        showHint(message)
        try {
            onSuccess(block().scriptData())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ScriptApiError) {
            onScriptError?.invoke(e)
            showHint(failureText(e.message.orEmpty()))
        } catch (e: Exception) {
            showHint(failureText(e.userFacingError()))
        }
    }

    fun launchShowRequest(
        pendingMessage: String,
        failureMessage: String,
        call: suspend () -> Response<ApiResponse<LiveShowDto>>,
        onSuccess: suspend (LiveShowDto) -> Unit,
        onScriptError: ((ScriptApiError) -> Unit)? = null,
        failureText: (String) -> String = { "$failureMessage：$it" },
    ) {
        // Runs runShowRequest in lifecycleScope, so the request is cancelled with the activity.
        lifecycleScope.launch { runShowRequest(pendingMessage, failureMessage, call, onSuccess, onScriptError, failureText) }
    }

    suspend fun generateScriptWithQuote(product: LiveShowProduct, quote: CreditQuote) {
        try {
            // Each call sends a fresh UUID as its request id.
            val show = ApiClient.get().generateLiveShowScript(showId, product.id,
                GenerateLiveShowScriptRequest(UUID.randomUUID().toString(), quote.toSubmitted())).scriptData()
            // On success the local draft is discarded in favour of the generated script; a script
            // error offers the review screen, and other exceptions propagate.
            clearScriptDraft(product.id)
            applyShow(show)
        } catch (e: ScriptApiError) {
            offerScriptReview(product, e)
        }
    }

    fun renderProducts() {
        // Returns until both the show and the workspace exist.
        if (!::currentShow.isInitialized || !::scriptWorkspace.isInitialized) return
        llProducts.removeAllViews()
        // Rows are rebuilt from scratch in sortOrder; versioned products get the workspace view,
        // the rest productRow.
        currentShow.products.sortedBy { it.sortOrder }.forEach { product ->
            if (scriptWorkspace.usesVersions(product)) {
                // The last argument is true only on the wizard's PRODUCTS step.
                llProducts.addView(scriptWorkspace.bind(product, llProducts, false, step == NewShowWizardStep.PRODUCTS))
            } else {
                llProducts.addView(productRow(product))
            }
        }
    }

    /** A single-script product: its script, and generate / approve / polish / review. */
    private fun productRow(item: LiveShowProduct): View {
        val row = layoutInflater.inflate(R.layout.item_show_product, llProducts, false)
        // An unsaved draft replaces the server lines everywhere on this row, approval and review
        // included.
        val lines = draftScriptEdits[item.id] ?: item.scriptLines
        val approved = item.scriptApprovedAt != null
        row.findViewById<TextView>(R.id.tv_sp_title).text = ProductTitleSelector(item)
        row.findViewById<TextView>(R.id.tv_sp_subtitle).text = listOfNotNull(item.priceText, item.promotionText).joinToString(" · ")
        row.findViewById<TextView>(R.id.tv_sp_enabled_badge).text = if (item.enabled) "已启用" else "未启用"
        row.findViewById<TextView>(R.id.tv_sp_script_title).text = ProductScriptSummary.describe(lines)
        // While generating, a placeholder replaces the lines.
        row.findViewById<TextView>(R.id.tv_sp_script).text =
            if (item.id in generatingScriptIds) "脚本生成中…" else lines.joinToString("\n").ifBlank { "尚未生成脚本" }
        // Each voiced line can be previewed once its segment's audio is ready.
        val segments = row.findViewById<LinearLayout>(R.id.ll_sp_script_segments).apply {
            lines.indices.forEach { i ->
                val url = LiveShowAudioSegmentMapping.forScriptIndex(lastAudio, item.id, i)?.audioUrl ?: return@forEach
                addView(com.google.android.material.button.MaterialButton(context).apply { text = "试听第 ${i + 1} 段"; setOnClickListener { previewSegment(url, i) } })
            }
        }
        // The previews stay folded under 展开.
        val detail = row.findViewById<View>(R.id.ll_sp_detail_content).apply { visibility = View.GONE }
        row.findViewById<TextView>(R.id.btn_sp_toggle_detail).apply {
            // The toggle is hidden when no segment is ready.
            visibility = if (segments.childCount > 0) View.VISIBLE else View.GONE
            setOnClickListener { val open = detail.visibility != View.VISIBLE; detail.visibility = if (open) View.VISIBLE else View.GONE; text = if (open) "收起" else "展开" }
        }
        row.findViewById<CheckBox>(R.id.cb_sp_enabled).apply {
            isChecked = item.enabled
            // A toggle is sent at once, and the returned show goes to
            // applyShowFromProductSettings.
            setOnCheckedChangeListener { _, on ->
                launchShowRequest("正在更新商品…", "更新失败", {
                    ApiClient.get().updateLiveShowProduct(currentShow.id, item.id, UpdateLiveShowProductRequest(enabled = on))
                }, { applyShowFromProductSettings(it) })
            }
        }
        row.findViewById<View>(R.id.btn_sp_edit_script).setOnClickListener { editScript(item, lines) }
        row.findViewById<View>(R.id.btn_sp_save_script).apply {
            // Save appears only while a draft exists for this product.
            visibility = if (item.id in draftScriptEdits) View.VISIBLE else View.GONE
            setOnClickListener { saveScript(item) }
        }
        row.findViewById<View>(R.id.btn_sp_remove).setOnClickListener { confirmRemove(item) }
        row.findViewById<View>(R.id.btn_sp_edit_product).setOnClickListener { editProductMaterial(item) }
        row.findViewById<View>(R.id.btn_sp_gen_script).setOnClickListener { ShowProductSelectAction(this, item)() }
        row.findViewById<View>(R.id.btn_sp_approve).apply {
            // Approve needs non-empty, unapproved lines; the call sends the lines shown, and a
            // script error offers the review screen.
            isEnabled = !approved && lines.isNotEmpty()
            setOnClickListener {
                launchShowRequest("正在确认脚本…", "确认失败", ScriptApprovalCall(this@ShowConsoleActivity, item, lines),
                    ScriptApprovedHandler(this@ShowConsoleActivity, item), ScriptReviewOffer(this@ShowConsoleActivity, item), ApproveFailHintMapper)
            }
        }
        row.findViewById<View>(R.id.btn_sp_polish).apply {
            visibility = if (LiveShowScriptReviewPolicy.polishVisible(approved, lines.isNotEmpty())) View.VISIBLE else View.GONE
            // Polishing also depends on whether a draft exists and whether generation is running
            // for this product.
            isEnabled = LiveShowScriptReviewPolicy.canPolish(approved, lines.isNotEmpty(), item.id in draftScriptEdits, item.id in generatingScriptIds)
            setOnClickListener { polish(item) }
        }
        row.findViewById<View>(R.id.btn_sp_review_script).setOnClickListener {
            // The draft is stored under the user id, empty when there is none, before the review
            // screen opens; the server lines are the original and the shown lines are passed
            // twice.
            val uid = TokenManager(this).userId.orEmpty()
            ScriptReviewDraftStore(this, uid).write(ScriptReviewDraft(showId, item.id, ProductTitleSelector(item).toString(), item.scriptLines,
                lines, lines, item.updatedAt.orEmpty()))
            reviewLauncher.launch(ScriptReviewActivity.openIntent(this, showId, item.id))
        }
        return row
    }

    /** Local edits of a single script stay a draft on the row until saved. */
    private fun editScript(item: LiveShowProduct, lines: List<String>) {
        val input = EditText(this).apply { setText(lines.joinToString("\n")); minLines = 4 }
        MaterialAlertDialogBuilder(this).setTitle("编辑脚本").setView(input).setPositiveButton("完成") { _, _ ->
            draftScriptEdits[item.id] = ScriptReviewPolicy.normalize(input.text.split("\n"))
            // getOrPut keeps the first base version, so repeated edits still save against the
            // script the first edit started from.
            draftScriptVersions.getOrPut(item.id) { item.updatedAt.orEmpty() }
            renderProducts()
        }.setNegativeButton("取消", null).show()
    }

    /** Saves a draft against the script it was based on; when that fails, the latest server script is shown beside it. */
    private fun saveScript(item: LiveShowProduct) {
        // Without a draft nothing is sent.
        val lines = draftScriptEdits[item.id] ?: return
        launchShowRequest("正在保存脚本…", "保存失败",
            { ApiClient.get().saveLiveShowScriptDraft(showId, item.id, SaveLiveShowScriptDraftRequest(lines, draftScriptVersions[item.id].orEmpty())) },
            { clearScriptDraft(item.id); applyShow(it) },
            { launchShowRequest("正在读取最新脚本…", "读取失败", ScriptRefreshFetch(this), ScriptRefreshApply(this, item.id)) })
    }

    private fun polish(item: LiveShowProduct) {
        val input = EditText(this).apply { hint = "润色要求（最多 500 字）" }
        MaterialAlertDialogBuilder(this).setTitle("润色脚本").setView(input).setPositiveButton("润色") { _, _ ->
            val instruction = LiveShowScriptReviewPolicy.polishInstruction(input.text.toString()) ?: return@setPositiveButton showHint("请填写润色要求")
            lifecycleScope.launch {
                // The quote is fetched before the request; without a quote nothing is polished.
                val quote = requireQuote("product_script_polish", 1) ?: return@launch
                runShowRequest("正在润色…", "润色失败", { requestScriptPolish(item, quote, instruction) }, { onScriptPolished(it, item) })
            }
        }.setNegativeButton("取消", null).show()
    }

    fun generateScript(product: LiveShowProduct) {
        // add() returns false for an id already generating, so a double press starts only one job;
        // the row switches to the placeholder at once.
        if (!generatingScriptIds.add(product.id)) return
        renderProducts()
        lifecycleScope.launch { generateScriptAction(product.scriptApprovedAt != null, product) }
    }

    fun offerScriptReview(item: LiveShowProduct, error: ScriptApiError) {
        // Without review data only the message is shown; with it the user may open the review
        // screen, seeded with the draft lines or, failing that, the server lines.
        if (error.review() == null) return showHint(error.message.orEmpty())
        MaterialAlertDialogBuilder(this).setTitle("脚本未通过审查").setMessage("${error.message}\n是否打开审查页逐句修改？")
            .setPositiveButton("去审查") { _, _ ->
                val lines = draftScriptEdits[item.id] ?: item.scriptLines
                ScriptReviewDraftStore(this, TokenManager(this).userId.orEmpty()).write(
                    ScriptReviewDraft(showId, item.id, ProductTitleSelector(item).toString(), item.scriptLines, lines, lines, item.updatedAt.orEmpty()))
                reviewLauncher.launch(ScriptReviewActivity.openIntent(this, showId, item.id))
            }.setNegativeButton("取消", null).show()
    }

    fun generateAudio() {
        // If any product uses versions the whole show goes through the workspace; otherwise a
        // quantity computed from the products is quoted before submitting.
        if (currentShow.products.any(scriptWorkspace::usesVersions)) return scriptWorkspace.generateAudio()
        lifecycleScope.launch {
            val quantity = LiveShowAudioQuantity.calculate(currentShow.products)
            val quote = requireQuote("tts_segment_generate", quantity) ?: return@launch
            try {
                val response = requestAudioGeneration(quote)
                response.dataOrNull()?.let { onAudioSubmitted(it, quantity) } ?: showHint("生成失败：${response.apiErrorMessage()}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showHint("生成失败：${e.userFacingError()}")
            }
        }
    }

    fun retryAudio() {
        lifecycleScope.launch {
            // The quote covers the failed segment count, at least 1, e.g. 0 failed segments with
            // failed jobs still quotes 1.
            val quantity = (lastAudio?.failedSegments ?: 0).coerceAtLeast(1)
            val quote = requireQuote("tts_segment_generate", quantity) ?: return@launch
            try {
                val response = RetryAudioRequest(this@ShowConsoleActivity, quote)()
                response.dataOrNull()?.let { retryAudioAndRefresh(it, quantity) } ?: showHint("重试失败：${response.apiErrorMessage()}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showHint("重试失败：${e.userFacingError()}")
            }
        }
    }

    companion object {
        private const val EXTRA_SHOW_ID = "show_id"
        private const val EXTRA_NEW_SHOW_WIZARD = "new_show_wizard"
        private const val EXTRA_OPEN_INTERJECT = "open_interject"
        /**
         * Delay in milliseconds that scheduleAudioPoll waits before refreshing, 3 seconds.
         */
        private const val AUDIO_POLL_MS = 3_000L

        /**
         * Opens an existing show; this builder never sets the wizard flag.
         */
        fun openIntent(context: Context, showId: String, openInterject: Boolean): Intent =
            Intent(context, ShowConsoleActivity::class.java).putExtra(EXTRA_SHOW_ID, showId).putExtra(EXTRA_OPEN_INTERJECT, openInterject)
    }
}
