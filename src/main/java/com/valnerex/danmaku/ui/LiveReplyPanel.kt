/*
 * Builds and runs a settings panel for one show's automatic keyword voice replies, with a toggle,
 * three numeric fields, a save button and status and statistics text inside the given container.
 * bind loads the show's saved config, and render copies it into the widgets. The toggle saves as
 * soon as it changes, while the numeric fields are saved only through savePendingChanges after
 * range checks. The busy and rendering flags stop duplicate saves and stop listeners from reacting
 * to changes the code makes itself. resume starts a statistics polling loop and pause cancels it.
 */
package com.valnerex.danmaku.ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.LiveReplyConfig
import com.valnerex.danmaku.api.LiveReplyConfigPatch
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.userFacingError
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveReplyPanel(
    private val activity: AppCompatActivity,
    private val container: LinearLayout,
) {
    private val toggle = CheckBox(activity).apply { text = "自动关键词语音回复"; minHeight = 48 }
    /**
     * The fields are kept in the fixed order cooldown, window, max count, and the index-based code
     * below relies on it. Each label and field is added to the container here, before init runs.
     */
    private val inputs = listOf("同访客同问题间隔（秒，5–300）", "同话术统计窗口（秒，30–300）", "窗口内最多回复次数（1–5）")
        .map { label -> TextView(activity).apply { text = label }.also(container::addView); EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; contentDescription = label }.also(container::addView) }
    private val save = MaterialButton(activity).apply { text = "保存回复频率" }
    val message = TextView(activity)
    private val stats = TextView(activity)
    /**
     * Loads and saves compare the id they started with against this value, so results for a show
     * that is no longer bound are not applied.
     */
    private var showId: String? = null
    private var live = false
    private var busy = false
    private var rendering = false
    /**
     * Stays null until a load succeeds. While null, render disables every control and
     * hasUnsavedChanges reports false.
     */
    private var saved: LiveReplyConfig? = null
    private var poll: Job? = null
    /**
     * Remembers that polling should run, so bind can restart it for a new show.
     */
    private var resumed = false

    init {
        // Index 0 and 1 put the toggle and its description above the field rows, which were added
        // first. The save button, message and stats are appended below.
        container.addView(toggle, 0)
        container.addView(TextView(activity).apply {
            text = "评论命中关键词后，使用助播音色回复。关闭后已入队的回复继续播放。"
        }, 1)
        container.addView(save); container.addView(message); container.addView(stats)
        // Changes made by render() itself must not trigger a save
        toggle.setOnCheckedChangeListener { _, checked -> if (!rendering && !busy && saved != null) persist(LiveReplyConfigPatch(enabled = checked)) }
        save.setOnClickListener { savePendingChanges {} }
        inputs.forEach { field -> field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(text: Editable?) { if (!rendering) renderSaveLabel() }
        }) }
        render()
    }

    val isSaving: Boolean get() = busy
    fun bind(id: String, isLive: Boolean) {
        live = isLive
        // Rebinding the same show only updates live. The polling loop reads the new value after
        // its current delay ends.
        if (showId == id) return
        showId = id
        // With saved null, resetInputs leaves the old text in the fields but disables them until
        // the new config arrives.
        saved = null
        render(resetInputs = true)
        activity.lifecycleScope.launch {
            try {
                val response = ApiClient.get().liveReplyConfig(id)
                val config = response.body()?.data ?: error(apiErrorMessage(response))
                if (showId == id) {
                    saved = config
                    message.text = ""
                    render(resetInputs = true)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (showId == id) message.text = "加载回复配置失败：${userFacingError(exception)}"
            }
        }
        // Restarting the loop makes it query the new id at once instead of waiting out the delay.
        if (resumed) resume()
    }

    private fun render(resetInputs: Boolean = false) {
        // While this is true, the toggle listener and the text watchers ignore the changes that
        // render makes.
        rendering = true
        val config = saved
        toggle.isChecked = config?.enabled == true
        if (resetInputs) config?.let { listOf(it.visitorCooldownSec, it.templateWindowSec, it.templateMaxCount).forEachIndexed { index, value -> inputs[index].setText(value.toString()) } }
        val enabled = !busy && config != null
        toggle.isEnabled = enabled; inputs.forEach { it.isEnabled = enabled }; save.isEnabled = enabled
        renderSaveLabel()
        rendering = false
    }

    private fun renderSaveLabel() {
        save.text = if (busy) "保存中…" else if (hasUnsavedChanges()) "保存回复频率（未保存修改）" else "保存回复频率"
    }

    fun hasUnsavedChanges(): Boolean {
        val config = saved ?: return false
        val values = listOf(config.visitorCooldownSec, config.templateWindowSec, config.templateMaxCount)
        // A blank or non-numeric field parses to null, which never equals a saved Int, so it
        // counts as unsaved. For example, " 60 " trims to 60 and matches a saved 60.
        return inputs.map { it.text.toString().trim().toIntOrNull() } != values
    }

    fun discardChanges() = render(resetInputs = true)

    fun savePendingChanges(onSaved: () -> Unit) {
        if (busy) { message.text = "正在保存，请稍候"; return }
        // This also runs onSaved when nothing is loaded, because hasUnsavedChanges is false in
        // that case.
        if (!hasUnsavedChanges()) { onSaved(); return }
        val values = inputs.map { it.text.toString().trim().toIntOrNull() }
        // A null value fails every range. A cooldown of 4 or a max count of 6 is rejected.
        val valid = values[0] in 5..300 && values[1] in 30..300 && values[2] in 1..5
        if (!valid) {
            message.text = "请按标注范围填写整数"
            // Focus moves only to a field that does not parse. If every field parses but one is
            // out of range, focus does not move.
            inputs.firstOrNull { it.text.toString().toIntOrNull() == null }?.requestFocus()
            return
        }
        persist(LiveReplyConfigPatch(visitorCooldownSec = values[0], templateWindowSec = values[1], templateMaxCount = values[2]), onSaved)
    }

    private fun persist(patch: LiveReplyConfigPatch, onSaved: () -> Unit = {}) {
        val id = showId ?: return
        // render disables all controls while busy, so no second save can start.
        busy = true; render()
        activity.lifecycleScope.launch {
            var ok = false
            try {
                val response = ApiClient.get().saveLiveReplyConfig(id, patch)
                val config = response.body()?.data ?: error(apiErrorMessage(response))
                if (showId == id) { saved = config; message.text = "互动设置已保存"; ok = true }
            } catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { if (showId == id) message.text = "保存失败：${userFacingError(exception)}" }
            finally { busy = false; render() }
            // This runs after finally has re-enabled the controls, and only if the save succeeded
            // while the same show was still bound.
            if (ok) onSaved()
        }
    }

    fun resume() {
        // Any earlier loop is cancelled, so repeated calls never run two pollers.
        resumed = true; poll?.cancel()
        poll = activity.lifecycleScope.launch { while (isActive) {
            val id = showId
            if (id != null) {
                try {
                    val response = ApiClient.get().liveReplyStats(id)
                    val data = response.body()?.data ?: error(apiErrorMessage(response))
                    // A null runtimeId is shown as no broadcast having started yet.
                    if (id == showId) stats.text = if (data.runtimeId == null) "本轮直播：尚未开播" else "本轮直播：命中 ${data.matched} · 已入队 ${data.queued} · 已播完 ${data.played}\n冷却跳过 ${data.cooldown} · 人工分流 ${data.humanReview} · 失败 ${data.failed}"
                } catch (exception: CancellationException) { throw exception } catch (_: Exception) { stats.text = "统计刷新失败，稍后重试" }
            }
            // The loop polls every 10 seconds while live and every 30 seconds otherwise.
            delay(if (live) 10_000L else 30_000L)
        } }
    }
    /**
     * Clearing resumed stops a later bind from restarting polling.
     */
    fun pause() { resumed = false; poll?.cancel(); poll = null }
}
