/*
 * Shows the user's voices in a list, plays their demo audio, and runs a popup menu for preview,
 * retry, rename and delete. It also runs a record-then-submit clone flow. loadVoices fetches
 * myVoices and passes the items through previewTracker.reconcileCatalog. It then renders the list,
 * starts automatic preview generation and, while any voice needsPolling, starts a 5-second refresh
 * loop. Cloning goes through these steps: showCloneDialog without audio stores name, tier and
 * consent in the pending fields; then come the microphone permission, startRecordingDialog and
 * stopRecording, which reads the bytes; showCloneDialog opens again with recordedAudio and calls
 * submitVoice. The pending fields are shared across these steps and are reset by
 * clearPendingClone, while previewTracker's id lists survive recreation through the saved-instance
 * Bundle.
 */
package com.valnerex.danmaku.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreditQuote
import com.valnerex.danmaku.api.VoiceCharacter
import com.valnerex.danmaku.api.VoiceTrainingTier
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.util.UriBytes
import com.valnerex.danmaku.util.VoiceRecorder
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * “声音”（我的克隆tab）：列表 + 卡片进入式克隆/试听音频 + 右上角菜单管理。
 */
class VoicesTabFragment : Fragment() {

    /**
     * Used only to serialize the submitted quote into the JSON text of the quote multipart field.
     */
    private val gson = Gson()

    companion object {
        // recordTick compares whole elapsed seconds against this; once elapsed reaches 60 the
        // recording stops by itself, with no user tap.
        private const val MAX_RECORD_SECONDS = 60L
        // Item ids given to menu.add in showVoiceActions and matched again in its click listener;
        // they only need to differ from one another.
        private const val MENU_PREVIEW = 1
        private const val MENU_RETRY = 2
        private const val MENU_RENAME = 3
        private const val MENU_DELETE = 4
        // Bundle keys for previewTracker's pending, attempted and deleted id lists, written in
        // onSaveInstanceState and read back in onViewCreated.
        private const val STATE_PENDING_PREVIEW_IDS = "pending_preview_ids"
        private const val STATE_PREVIEW_ATTEMPTED_IDS = "preview_attempted_ids"
        private const val STATE_DELETED_VOICE_IDS = "deleted_voice_ids"

        // Uses a fixed yyyyMMdd pattern with Locale.US, so the digits stay ASCII whatever the
        // device locale; the name is the fixed prefix followed by the eight-digit date, and
        // passing a Date gives a repeatable result.
        internal fun defaultCloneName(
            now: Date = Date(),
        ): String = "我的声音" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
    }

    /**
     * Assigned in onViewCreated; any use before that, or from a coroutine that outlives the view,
     * throws for an uninitialized lateinit.
     */
    internal lateinit var tvHint: TextView
    private lateinit var lvVoices: ListView
    /**
     * The current catalog, replaced as a whole after each reconcile or submission; list positions
     * from click events index straight into it.
     */
    internal var voices: List<VoiceCharacter> = emptyList()
    private var adapter: VoiceListAdapter? = null

    /**
     * At most one player exists at a time; previewingVoiceId tells togglePreview whether a tap on
     * the same voice means stop rather than start.
     */
    internal var previewPlayer: MediaPlayer? = null
    internal var previewingVoiceId: String? = null

    // 后台轮询：目标克隆未 ready 时自动刷新状态+试听 URL
    private var pollJob: Job? = null
    /**
     * Holds the id sets of pending, attempted and deleted previews that decide automatic
     * generation, the generating label and deletion checks after submit.
     */
    internal val previewTracker = VoicePreviewGenerationTracker()

    // 录音克隆：录音文件读入内存后即删除，避免个人声纹在缓存中滞留
    private val voiceRecorder by lazy { VoiceRecorder(requireContext()) }
    /**
     * Carries the clone name from showCloneDialog across the permission request and the recording
     * dialog to stopRecording; null means no clone is waiting.
     */
    private var pendingCloneName: String? = null
    /**
     * The tier picked before recording; stopRecording passes its code back to showCloneDialog as
     * preservedTier.
     */
    private var pendingTrainingTier: VoiceTrainingTier? = null
    /**
     * startRecordingDialog and ensureAudioPermissionThenRecord refuse to start unless this is
     * true.
     */
    private var pendingVoiceConsent = false
    /**
     * Shares its name with the showCloneDialog parameter, which is why that method writes the
     * field through this@VoicesTabFragment.
     */
    private var retryVoice: VoiceCharacter? = null
    private var recordingDialog: AlertDialog? = null
    private var recordTimerView: TextView? = null
    /**
     * Wall-clock milliseconds taken when the recording dialog is built; recordTick measures from
     * it.
     */
    private var recordStartedAt = 0L
    /**
     * Registered as a property initializer, so it exists before the fragment is started, as the
     * Activity Result API requires.
     */
    private val requestAudioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startRecordingDialog() else {
            // A denied permission drops the pending clone, so a stale name or tier cannot be
            // picked up by a later recording.
            clearPendingClone()
            Toast.makeText(
                requireContext(),
                "需要麦克风权限才能录音",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
    private val recordTimer = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 200 ms, so the shown time trails the real one by less than a fifth
     * of a second. For example, 42,900 ms gives elapsed 42 and shows 00:42. At 60,000 ms elapsed
     * is 60, so 01:00 is shown and recording stops.
     */
    private val recordTick = object : Runnable {
        override fun run() {
            val elapsed = (System.currentTimeMillis() - recordStartedAt) / 1000
            recordTimerView?.text =
                "正在录音 %02d:%02d / 最长 01:00".format(
                    elapsed / 60,
                    elapsed % 60,
                )
            if (elapsed >= MAX_RECORD_SECONDS) {
                stopRecording()
            } else {
                // Posting this runnable again is what keeps the timer alive; stopRecording and
                // cancelRecording end the chain with removeCallbacks.
                recordTimer.postDelayed(this, 200L)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_voices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before loadVoices, so the first reconcileCatalog already sees the restored sets; on
        // first creation all three lists are empty.
        previewTracker.restore(
            savedInstanceState?.getStringArrayList(STATE_PENDING_PREVIEW_IDS).orEmpty(),
            savedInstanceState?.getStringArrayList(STATE_PREVIEW_ATTEMPTED_IDS).orEmpty(),
            savedInstanceState?.getStringArrayList(STATE_DELETED_VOICE_IDS).orEmpty(),
        )
        tvHint = view.findViewById(R.id.tv_hint)
        lvVoices = view.findViewById(R.id.lv_voices)
        // 加号按钮 → 对话框内录制参考音频（非外部录音器）
        view.findViewById<View>(R.id.btn_add_voice).setOnClickListener { showCloneDialog() }
        // 列表项点击试听
        lvVoices.setOnItemClickListener { _, _, pos, _ ->
            val voice = voices.getOrNull(pos) ?: return@setOnItemClickListener
            togglePreview(voice)
        }
        // The first fetch happens on every view creation, including after recreation.
        loadVoices()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // All three tracker sets are saved, so pending generation, past attempts and deletions are
        // remembered after process death or rotation.
        outState.putStringArrayList(
            STATE_PENDING_PREVIEW_IDS,
            previewTracker.pendingIdsForSave(),
        )
        outState.putStringArrayList(
            STATE_PREVIEW_ATTEMPTED_IDS,
            previewTracker.attemptedIdsForSave(),
        )
        outState.putStringArrayList(
            STATE_DELETED_VOICE_IDS,
            previewTracker.deletedIdsForSave(),
        )
    }

    override fun onDestroyView() {
        // During an active recording, cancelRecording stops the recorder and deletes the file.
        // Otherwise only the pending clone fields are cleared, so no flow resumes against a dead
        // view.
        if (recordingDialog != null) cancelRecording() else clearPendingClone()
        // The poll loop runs in viewLifecycleOwner's scope, which ends with the view; cancelling
        // and clearing the field also lets a new view start a fresh loop.
        pollJob?.cancel()
        pollJob = null
        // Frees the native player; its listeners would otherwise write to a hint view that no
        // longer exists.
        previewPlayer?.release()
        previewPlayer = null
        super.onDestroyView()
    }

    /**
     * On a response without data, the old voices stay on screen and only the hint reports the API
     * error.
     */
    internal fun loadVoices() {
        tvHint.text = "正在加载声音..."
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().myVoices()
                val data = r.dataOrNull()
                if (data == null) {
                    tvHint.text = "加载声音失败: ${r.apiErrorMessage()}"
                    return@launch
                }
                // The reconciled list, not the raw response, becomes the catalog, so tracker rules
                // such as remembered deletions apply to what is shown.
                voices = previewTracker.reconcileCatalog(data.items.orEmpty())
                tvHint.text = "我的声音 ${voices.size} 个 · 点击卡片试听 · 点右上角菜单管理"
                renderList()
                // Order matters: the list is rendered first, then automatic previews may start,
                // and last the poll is scheduled based on the freshly set voices.
                processPendingAutomaticPreviews()
                scheduleTrainingPoll()
            } catch (e: CancellationException) {
                // Rethrown so cancellation when the view is destroyed is not shown to the user as
                // a load error.
                throw e
            } catch (e: Exception) {
                tvHint.text = e.userFacingError()
            }
        }
    }

    // 只要还有需要轮询的克隆，就每 5s 刷新一轮状态与试听 URL；全部完成后停止
    private fun scheduleTrainingPoll() {
        // Two early exits: nothing needs polling, or a loop is already active. Repeated calls from
        // load and submit therefore never stack loops.
        if (voices.none { it.needsPolling() }) return
        if (pollJob?.isActive == true) return
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            // The delay comes before each fetch, so the first refresh happens 5 s after
            // scheduling; the delay also ends the loop promptly on cancellation.
            while (isActive) {
                delay(5000)
                try {
                    val r = ApiClient.get().myVoices()
                    // A response without data skips only this round; no error is shown and the
                    // next round tries again.
                    val data = r.dataOrNull() ?: continue
                    voices = previewTracker.reconcileCatalog(data.items.orEmpty())
                    renderList()
                    processPendingAutomaticPreviews()
                    // The loop ends itself once every voice is settled; a later loadVoices or
                    // successful submit calls scheduleTrainingPoll again.
                    if (voices.none { it.needsPolling() }) return@launch
                } catch (e: Exception) {
                    // 单次轮询失败不终止，下一周期重试
                }
            }
        }
    }

    internal fun renderList() {
        // The adapter field survives onDestroyView but a recreated ListView has no adapter, so
        // either condition builds a fresh adapter bound to the new view.
        if (adapter == null || lvVoices.adapter == null) {
            adapter = VoiceListAdapter(requireContext(), voices)
            lvVoices.adapter = adapter
        } else {
            adapter?.update(voices)
        }
    }

    /**
     * With no demo URL, the tap either reports generation in progress, starts generation if the
     * policy allows it, or says cloning is unfinished. With a URL, a tap on the voice already
     * playing stops it, and any other tap replaces the current player.
     */
    private fun togglePreview(voice: VoiceCharacter) {
        val url = voice.demoUrl
        if (url.isNullOrBlank()) {
            if (previewTracker.isGenerating(voice.id)) {
                Toast.makeText(requireContext(), "正在生成试听音频", Toast.LENGTH_SHORT).show()
            } else if (VoicePreviewGenerationPolicy.canGenerate(voice)) {
                generatePreview(voice)
            } else {
                Toast.makeText(requireContext(), "声音复刻尚未完成，暂时无法试听", Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (previewingVoiceId == voice.id) {
            previewPlayer?.stop(); previewPlayer?.release()
            previewPlayer = null; previewingVoiceId = null
            tvHint.text = "我的声音 ${voices.size} 个 · 点击卡片试听 · 点右上角菜单管理"
            return
        }
        // The previous player is released before the new one is created, so two previews never
        // play at once.
        previewPlayer?.release()
        previewPlayer = MediaPlayer().apply {
            // A URL data source streams from the network; prepareAsync keeps that preparation off
            // the main thread, and playback begins in the prepared callback.
            setDataSource(url)
            setOnCompletionListener {
                previewPlayer?.release()
                previewPlayer = null
                previewingVoiceId = null
            }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            setOnErrorListener { _, _, _ ->
                previewPlayer?.release()
                previewPlayer = null
                previewingVoiceId = null
                tvHint.text = "试听失败"
                true
            }
            prepareAsync()
            setOnPreparedListener { it.start() }
        }
        previewingVoiceId = voice.id
        tvHint.text = "正在试听：${voice.name}"
    }

    /**
     * beginAutomaticGeneration returning true means the tracker has already recorded this voice as
     * started. That is why generatePreview is called with automatic set and does not check again.
     */
    private fun processPendingAutomaticPreviews() {
        voices.forEach { voice ->
            if (previewTracker.beginAutomaticGeneration(voice)) {
                generatePreview(voice, automatic = true)
            }
        }
    }

    private fun generatePreview(voice: VoiceCharacter, automatic: Boolean = false) {
        // Automatic callers have registered through beginAutomaticGeneration. Manual taps register
        // here, and a refusal returns without any message.
        val canStart = automatic || previewTracker.beginManualGeneration(voice)
        if (!canStart) return
        tvHint.text = "正在生成「${voice.name}」的试听音频..."
        // Re-rendering lets the row's status switch to the generating label at once.
        renderList()
        viewLifecycleOwner.lifecycleScope.launch { generatePreviewRequest(voice) }
    }

    private fun showVoiceActions(anchor: View, voice: VoiceCharacter) {
        val popupContext = ContextThemeWrapper(
            requireContext(),
            R.style.ThemeOverlay_Giraffe_VoiceActions,
        )
        PopupMenu(popupContext, anchor, Gravity.END).apply {
            setForceShowIcon(true)
            val previewing = previewingVoiceId == voice.id
            // The preview item is always present, and its label and icon follow whether this voice
            // is the one currently playing.
            menu.add(0, MENU_PREVIEW, 0, if (previewing) "停止试听" else "试听")
                .setIcon(if (previewing) R.drawable.ic_action_stop else R.drawable.ic_action_play)
            // System voices get only the preview item. User voices may add retry, plus rename and
            // delete unless their status is archived.
            if (!voice.isSystem) {
                if (voice.canRetryClone()) {
                    menu.add(0, MENU_RETRY, 1, "失败重试").setIcon(R.drawable.ic_action_retry)
                }
                if (voice.cloneStatus != "archived") {
                    menu.add(0, MENU_RENAME, 2, "重命名").setIcon(R.drawable.ic_action_edit)
                    menu.add(0, MENU_DELETE, 3, "删除").setIcon(R.drawable.ic_action_delete)
                }
            }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_PREVIEW -> togglePreview(voice)
                    MENU_RETRY -> openRetryDialog(voice)
                    MENU_RENAME -> showRenameDialog(voice)
                    MENU_DELETE -> confirmDelete(voice)
                }
                // Returning true consumes the click for every item, including ids not matched
                // above.
                true
            }
        }.show()
    }

    private fun showRenameDialog(voice: VoiceCharacter) {
        val input = EditText(requireContext()).apply {
            setText(voice.name)
            hint = "声音名称"
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("重命名声音")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val name = input.text.toString().trim()
                // Trimmed first, so a name of only spaces is rejected. Length counts UTF-16 chars,
                // the same 1–64 rule the clone dialog applies.
                if (name.isNotEmpty() && name.length <= 64) {
                    renameVoice(voice, name)
                } else {
                    Toast.makeText(requireContext(), "名称需为 1-64 字符", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun renameVoice(voice: VoiceCharacter, name: String) {
        tvHint.text = "正在重命名..."
        viewLifecycleOwner.lifecycleScope.launch { renameVoiceRequest(voice, name) }
    }

    private fun confirmDelete(voice: VoiceCharacter) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("删除「${voice.name}」？")
            .setMessage("删除后将不再显示，未结束场次仍在使用时系统会阻止删除。")
            .setPositiveButton("删除") { _, _ -> deleteVoice(voice) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteVoice(voice: VoiceCharacter) {
        tvHint.text = "正在删除..."
        viewLifecycleOwner.lifecycleScope.launch { deleteVoiceRequest(voice) }
    }

    /**
     * One dialog serves three modes. Without recordedAudio the primary button starts recording,
     * with or without retryVoice. With recordedAudio the same button submits. Title and subtitle
     * are chosen in the same priority: recorded, then retry, then new.
     */
    private fun showCloneDialog(
        retryVoice: VoiceCharacter? = null,
        recordedAudio: UriBytes? = null,
        preservedName: String? = null,
        preservedTier: String? = null,
        preservedConsent: Boolean = false,
    ) {
        val v = layoutInflater.inflate(R.layout.dialog_voice_clone, null)
        v.findViewById<TextView>(R.id.tv_ref_text).text =
            "大家好，欢迎来到今天的直播间。接下来我会用自然、清晰的声音，为大家介绍商品的特点、使用方法和适合的人群。感谢你的关注，祝你生活愉快。"
        v.findViewById<TextView>(R.id.tv_dialog_title).text =
            if (recordedAudio != null) "确认提交录音"
            else if (retryVoice != null) "重新提交声音"
            else "克隆新声音"
        v.findViewById<TextView>(R.id.tv_dialog_subtitle).text =
            if (recordedAudio != null) "录音已保留，请确认训练等级、当前账号价格与声音授权。"
            else if (retryVoice != null) "重试保留原训练等级，请重新朗读参考文案。"
            else "选择训练等级，录制清晰语音以创建专属声音。"
        val nameInput = v.findViewById<EditText>(R.id.et_voice_name)
        // Name priority: the name kept from before recording, then the retried voice's name, then
        // a dated default.
        nameInput.setText(preservedName ?: retryVoice?.name ?: defaultCloneName())
        val tierGroup = v.findViewById<android.widget.RadioGroup>(R.id.rg_training_tiers)
        val tierStatus = v.findViewById<TextView>(R.id.tv_tier_status)
        val voiceConsent = v.findViewById<CheckBox>(R.id.cb_voice_consent)
        ProtocolConsent.bind(
            voiceConsent,
            listOf("sound"),
            "我确认该声音属于本人，或我已获得声音权利人的明确授权，并同意将参考音频用于创建可复用的合成声音。",
        ) { document -> ProtocolDialog.show(parentFragmentManager, document) }
        voiceConsent.isChecked = preservedConsent
        val positive = v.findViewById<MaterialButton>(R.id.btn_primary)
        val refreshTiers = v.findViewById<View>(R.id.btn_refresh_tiers)
        positive.text = if (recordedAudio == null) "开始录音" else "确认并提交"
        val dialog = newVoiceDialog(v)
        // Ref boxes give the local functions, listeners and failure handler one shared, mutable
        // copy of the dialog's state.
        val tiers = Ref.ObjectRef<List<VoiceTrainingTier>>().apply { element = emptyList() }
        val quotes = Ref.ObjectRef<Map<String, CreditQuote>>().apply { element = emptyMap() }
        // A retry keeps the voice's original tier. The confirm step restores the tier chosen
        // before recording.
        val selectedTier = Ref.ObjectRef<String?>().apply { element = retryVoice?.trainingTier ?: preservedTier }
        // Starts true because refresh() is only called after the dialog is shown.
        val loadingTiers = Ref.BooleanRef().apply { element = true }
        val submitting = Ref.BooleanRef()
        val lastSubmissionError = Ref.ObjectRef<String?>()
        val refreshJob = Ref.ObjectRef<Job?>()
        fun updateButton() = showCloneDialogUpdateButton(tiers, positive, loadingTiers, submitting, quotes, selectedTier, voiceConsent)
        fun refresh() = showCloneDialogRefreshTiers(
            refreshJob, loadingTiers, quotes, tierStatus, this, tiers, positive, submitting, selectedTier, voiceConsent,
            retryVoice, tierGroup, lastSubmissionError, recordedAudio,
        )
        // Toggling consent re-evaluates whether the primary button is usable.
        voiceConsent.setOnCheckedChangeListener { _, _ -> updateButton() }
        refreshTiers.setOnClickListener { refresh() }
        v.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            // Cancel is ignored while a submission is in flight, so the request's callbacks still
            // find the dialog open.
            if (!submitting.element) dialog.dismiss()
        }
        // Checks run in order: consent, then name length, then a loaded, enabled and available
        // selected tier, then a quote for that tier. A missing tier or quote returns without any
        // message.
        positive.setOnClickListener {
            if (!voiceConsent.isChecked) {
                Toast.makeText(
                    requireContext(),
                    ProtocolConsent.requiredMessage(listOf("sound")),
                    Toast.LENGTH_SHORT,
                ).show()
                return@setOnClickListener
            }
            val nm = nameInput.text.toString().trim()
            if (nm.isEmpty() || nm.length > 64) {
                nameInput.error = "名称需为 1-64 字符"; return@setOnClickListener
            }
            val tier = tiers.element.firstOrNull { it.code == selectedTier.element && it.enabled && it.available }
                ?: return@setOnClickListener
            val quote = quotes.element[tier.code] ?: return@setOnClickListener
            if (recordedAudio == null) {
                // The values move into fields because this dialog closes before recording and a
                // new dialog is built afterwards.
                pendingCloneName = nm
                this@VoicesTabFragment.retryVoice = retryVoice
                pendingTrainingTier = tier
                pendingVoiceConsent = voiceConsent.isChecked
                dialog.dismiss()
                ensureAudioPermissionThenRecord()
            } else {
                // While submitting, the dialog cannot be cancelled and tier refresh is disabled,
                // so the tier and quote sent cannot change underneath the request.
                submitting.element = true
                lastSubmissionError.element = null
                dialog.setCancelable(false)
                refreshTiers.isEnabled = false
                updateButton()
                tierStatus.text = "正在提交…"
                submitVoice(retryVoice?.id, nm, recordedAudio, tier, quote, voiceConsent.isChecked,
                    onSuccess = { dialog.dismiss() },
                    onFailure = CloneSubmissionErrorHandler(
                        lastSubmissionError, submitting, dialog, refreshTiers, this, refreshJob, loadingTiers, quotes,
                        tierStatus, tiers, positive, selectedTier, voiceConsent, retryVoice, tierGroup, recordedAudio,
                    ))
            }
        }
        // Dismissing by any route cancels a tier refresh that is still running.
        dialog.setOnDismissListener { refreshJob.element?.cancel() }
        dialog.show()
        refresh()
    }

    private fun openRetryDialog(voice: VoiceCharacter) {
        // Checked again here, since the menu that offered retry may have been built from an older
        // status.
        if (!voice.canRetryClone()) return
        showCloneDialog(voice)
    }

    /**
     * AlertDialog 默认在内容四周留有系统边距，是浅色弹窗周围出现背景描边的原因。
     * 背景、圆角、宽度统一交给布局；显示后必须清除父级内边距。
     */
    private fun newVoiceDialog(content: View): AlertDialog {
        val dialog = MaterialAlertDialogBuilder(
            requireContext(),
            R.style.ThemeOverlay_Giraffe_VoiceDialog,
        ).setView(content).create()
        // The content's parent exists only once the dialog is shown, so its padding is cleared in
        // the show listener.
        dialog.setOnShowListener {
            (content.parent as? View)?.setPadding(0, 0, 0, 0)
        }
        return dialog
    }

    /**
     * 克隆入口：已确认声音授权后检查麦克风权限，已授权直接打开录音对话框，否则先申请权限。
     */
    private fun ensureAudioPermissionThenRecord() {
        // Recording never starts without recorded consent, even if the permission is already
        // granted.
        if (!pendingVoiceConsent) return
        val granted = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) startRecordingDialog() else {
            requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /** 以待提交的名称或重试声音启动录音会话，点「完成」或到达时长上限后结束录音 */
    private fun startRecordingDialog() {
        if (!pendingVoiceConsent) return
        // With neither a name nor a retry target there is nothing to record for, so nothing
        // starts.
        if (pendingCloneName == null && retryVoice == null) return
        try {
            // Starting the recorder comes before any UI; if it throws, the pending clone is
            // dropped and no dialog appears.
            voiceRecorder.start()
        } catch (e: Exception) {
            clearPendingClone()
            Toast.makeText(
                requireContext(),
                "录音启动失败：${e.userFacingError()}",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val v = layoutInflater.inflate(R.layout.dialog_voice_clone, null)
        v.findViewById<TextView>(R.id.tv_dialog_title).text = "录音中"
        v.findViewById<TextView>(R.id.tv_dialog_subtitle).text = "请朗读参考文案，录完点「完成」。"
        v.findViewById<TextView>(R.id.tv_ref_text).text =
            "大家好，欢迎来到今天的直播间。接下来我会用自然、清晰的声音，为大家介绍商品的特点、使用方法和适合的人群。感谢你的关注，祝你生活愉快。"
        // The same layout as the clone dialog is reused with the name and tier sections hidden.
        v.findViewById<View>(R.id.layout_name).visibility = View.GONE
        v.findViewById<View>(R.id.layout_training_tiers).visibility = View.GONE
        v.findViewById<TextView>(R.id.tv_record_timer).apply {
            visibility = View.VISIBLE
            text = "准备录音..."
            recordTimerView = this
        }
        // Taken after the recorder has started, so the displayed time does not include start-up
        // failures.
        recordStartedAt = System.currentTimeMillis()
        val positive = v.findViewById<MaterialButton>(R.id.btn_primary)
        positive.text = "完成"
        positive.icon = null
        val dialog = newVoiceDialog(v)
        // Not cancelable, so back or an outside tap cannot close the dialog while the recorder
        // keeps running. Only Finish, Cancel or the time limit end it.
        dialog.setCancelable(false)
        v.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            cancelRecording()
        }
        positive.setOnClickListener { stopRecording() }
        recordingDialog = dialog
        dialog.show()
        // Remove any pending tick before posting, so there are never two tick chains updating the
        // same timer view.
        recordTimer.removeCallbacks(recordTick)
        recordTimer.post(recordTick)
    }

    /**
     * Called by the Finish button or by recordTick at the limit. The pending fields are copied to
     * locals first because clearPendingClone wipes them before the confirm dialog is built.
     */
    private fun stopRecording() {
        recordTimer.removeCallbacks(recordTick)
        recordingDialog?.dismiss()
        recordingDialog = null
        recordTimerView = null
        val file = voiceRecorder.stop()
        val nm = pendingCloneName
        val existingVoice = retryVoice
        val tier = pendingTrainingTier
        val consent = pendingVoiceConsent
        clearPendingClone()
        if (file == null) {
            Toast.makeText(requireContext(), "录音失败", Toast.LENGTH_SHORT).show()
            return
        }
        // 读入内存后立即删除本地录音文件
        val bytes = file.readBytes()
        file.delete()
        if (bytes.isEmpty()) {
            Toast.makeText(requireContext(), "录音为空，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        // 参考音频单文件上限 10MB
        if (bytes.size > 10 * 1024 * 1024) {
            Toast.makeText(requireContext(), "录音超过 10MB，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        // MIME type and file name are fixed as m4a for the upload part.
        val audio = UriBytes(bytes, "audio/mp4", "voice_clone.m4a")
        // Without a name and a tier the recording is dropped without a message.
        if (nm != null && tier != null) {
            showCloneDialog(
                retryVoice = existingVoice, recordedAudio = audio, preservedName = nm,
                preservedTier = tier.code, preservedConsent = consent,
            )
        }
    }

    /**
     * Same teardown as stopRecording, but the file is deleted without being read and no confirm
     * dialog follows.
     */
    private fun cancelRecording() {
        recordTimer.removeCallbacks(recordTick)
        recordingDialog?.dismiss()
        recordingDialog = null
        recordTimerView = null
        val file = voiceRecorder.stop()
        file?.delete()
        clearPendingClone()
    }

    private fun clearPendingClone() {
        pendingCloneName = null
        retryVoice = null
        pendingTrainingTier = null
        pendingVoiceConsent = false
    }

    /**
     * Builds every text field as a text/plain part. It calls retryVoice when cloneSourceId is set
     * and createVoice otherwise, with the same parts in the same order. Success and failure are
     * reported to the dialog through the callbacks.
     */
    private fun submitVoice(
        cloneSourceId: String?,
        name: String,
        recorded: UriBytes,
        tier: VoiceTrainingTier,
        quote: CreditQuote,
        voiceConsent: Boolean,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // Consent is checked again here; without it nothing is sent and the dialog receives the
        // consent message.
        if (!voiceConsent) {
            onFailure(
                ProtocolConsent.requiredMessage(listOf("sound")),
            )
            return
        }
        tvHint.text = "正在提交声音复刻..."
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                tvHint.text = "正在提交声音复刻..."

                // A new random id is made for each submission, so a retry from the dialog sends a
                // different promptId.
                val promptId = UUID.randomUUID().toString()
                val tierCode = tier.code
                val requestQuote = quote.toSubmitted()
                val promptPart = toRequestBody(promptId)
                val namePart = toRequestBody(name)
                val textPart = toRequestBody(
                    "大家好，欢迎来到今天的直播间。接下来我会用自然、清晰的声音，为大家介绍商品的特点、使用方法和适合的人群。感谢你的关注，祝你生活愉快。"
                )
                // The quote is sent as Gson JSON of quote.toSubmitted().
                val quotePart = toRequestBody(gson.toJson(requestQuote))
                val consentPart = toRequestBody(voiceConsent.toString())
                val protocolPart = toRequestBody("2026-08-08.v1")
                val filePart = MultipartBody.Part.createFormData(
                    "file", recorded.fileName,
                    recorded.bytes.toRequestBody(recorded.mime.toMediaType()),
                )
                val r = if (cloneSourceId != null) ApiClient.get().retryVoice(
                    cloneSourceId,
                    namePart,
                    textPart,
                    promptPart,
                    quotePart,
                    consentPart,
                    protocolPart,
                    toRequestBody(tierCode),
                    toRequestBody(tier.mappingVersion.toString()),
                    filePart,
                ) else ApiClient.get().createVoice(
                    namePart,
                    textPart,
                    promptPart,
                    quotePart,
                    consentPart,
                    protocolPart,
                    toRequestBody(tierCode),
                    toRequestBody(tier.mappingVersion.toString()),
                    filePart,
                )
                val voice = r.dataOrNull()
                if (voice == null) {
                    val message = "提交失败: ${r.apiErrorMessage()}"
                    // When the source voice was deleted meanwhile, the failure does not update the
                    // hint; only the dialog hears of it.
                    if (cloneSourceId == null || !previewTracker.isDeleted(cloneSourceId)) tvHint.text = message
                    onFailure(message)
                    return@launch
                }
                onSuccess()
                // onSuccess has already closed the dialog; if trackSubmission refuses the voice,
                // the list is not changed.
                if (!previewTracker.trackSubmission(voice)) return@launch
                // A voice whose id is already listed, as after a retry, is replaced in place; a
                // new voice is put at the top.
                voices = if (voices.any { it.id == voice.id }) {
                    voices.map { if (it.id == voice.id) voice else it }
                } else listOf(voice) + voices
                // Hint priority: a playable demo URL, then training status, then the generating
                // message.
                tvHint.text = when {
                    !voice.demoUrl.isNullOrBlank() -> "声音复刻成功，点击卡片即可试听"
                    voice.cloneStatus == "training" -> "已提交复刻，训练中自动刷新"
                    else -> "声音复刻成功，正在生成试听音频"
                }
                renderList()
                processPendingAutomaticPreviews()
                scheduleTrainingPoll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An error for a source voice that was deleted meanwhile sets no hint and does not
                // call onFailure.
                if (cloneSourceId != null && previewTracker.isDeleted(cloneSourceId)) return@launch
                val message = e.userFacingError()
                tvHint.text = message
                onFailure(message)
            }
        }
    }

    /**
     * Every plain field of the multipart request goes through this, so all of them are text/plain.
     */
    private fun toRequestBody(value: String): RequestBody =
        value.toRequestBody("text/plain".toMediaType())

    // ── 声音列表 adapter ─────────────────────────
    private inner class VoiceListAdapter(
        context: Context, rows: List<VoiceCharacter>,
    ) : SimpleArrayAdapter<VoiceCharacter>(context, R.layout.item_voice, rows) {
        override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
            // A recycled row view is reused when given; otherwise item_voice is inflated without
            // attaching it to the parent.
            val v = cv ?: LayoutInflater.from(context).inflate(R.layout.item_voice, parent, false)
            val voice = rows[pos]
            v.findViewById<TextView>(R.id.tv_voice_title).text = voice.name
            // Only non-null pieces are joined with " · ". The free-recovery note appears only for
            // a failed voice that hasFreeRecovery.
            v.findViewById<TextView>(R.id.tv_voice_subtitle).text = listOfNotNull(
                voice.trainingTierName,
                voice.migrationLabel(),
                if (voice.cloneStatus == "failed" && voice.hasFreeRecovery())
                    "系统免费恢复，无需付费重试；恢复未完成请联系管理员" else null,
                if (voice.isSystem) "系统音色" else "我的克隆",
            ).joinToString(" · ")
            val statusView = v.findViewById<TextView>(R.id.tv_voice_status)
            val generating = previewTracker.isGenerating(voice.id)
            // The generating state overrides the clone status label and gets the same color as
            // training.
            statusView.text = if (generating) "试听生成中" else voice.cloneStatusLabel()
            statusView.setTextColor(
                when {
                    generating -> 0xFFB45309.toInt()
                    voice.cloneStatus == "failed" -> 0xFFDC2626.toInt()
                    voice.cloneStatus == "training" -> 0xFFB45309.toInt()
                    voice.cloneStatus == "archived" -> 0xFF64748B.toInt()
                    else -> 0xFF15803D.toInt()
                },
            )
            val menuButton = v.findViewById<MaterialButton>(R.id.btn_voice_more)
            // The listener is set again on every bind, so a recycled row opens the menu for its
            // current voice, not for the one it showed before.
            menuButton.setOnClickListener { showVoiceActions(it, voice) }
            return v
        }
    }
}
