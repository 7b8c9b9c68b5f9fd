/*
 * Shows the live-show list: it fetches summaries from ApiClient, orders them so that shows playing
 * on this device come first, and renders them in a ListView through an inner adapter. The list is
 * reloaded on first view creation, on every resume and on the sync button. It is re-sorted
 * whenever LiveControlState.flow emits. Tapping a row opens ShowConsoleActivity. Each row's more
 * button opens a popup whose delete entry asks for confirmation, then calls the server and drops
 * the show from the local list.
 */
package com.valnerex.danmaku.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.LiveShowSummary
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.billing.LiveBillingLease
import com.valnerex.danmaku.live.LiveControlState
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

class LiveTabFragment : Fragment() {
    private companion object {
        /**
         * Item id that the popup click listener checks to recognise the delete entry.
         */
        const val MENU_DELETE_SHOW = 2
    }

    private lateinit var tvHint: TextView
    private lateinit var lvShows: ListView
    private lateinit var tvEmpty: View
    /**
     * Current list, already sorted; ListView positions index into it. It is always replaced with a
     * new list and never mutated in place.
     */
    private var shows: List<LiveShowSummary> = emptyList()
    private var adapter: ShowListAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_live, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvHint = view.findViewById(R.id.tv_hint)
        lvShows = view.findViewById(R.id.lv_shows)
        tvEmpty = view.findViewById(R.id.tv_empty)
        view.findViewById<View>(R.id.btn_sync).setOnClickListener { loadShows() }
        view.findViewById<View>(R.id.btn_new_show).setOnClickListener { openNewShowWizard() }
        // getOrNull ignores a position that no longer exists after the list has shrunk.
        lvShows.setOnItemClickListener { _, _, pos, _ ->
            shows.getOrNull(pos)?.let { openConsole(it) }
        }
        // Re-sort and redraw whenever the playback state changes
        viewLifecycleOwner.lifecycleScope.launch {
            LiveControlState.flow.collect {
                // Only the local order changes here; no request is made, because the playing state
                // comes from the snapshot.
                shows = shows.sortByPlayback()
                renderList()
            }
        }
        loadShows()
    }

    override fun onResume() {
        super.onResume()
        // Quiet reload keeps the existing hint until the request finishes.
        loadShows(quiet = true)
    }

    /**
     * quiet only suppresses the loading hint; success, failure and exceptions still overwrite
     * tvHint.
     */
    private fun loadShows(quiet: Boolean = false) {
        if (!quiet) tvHint.text = "正在加载场次..."
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.get().liveShows()
                val data = response.dataOrNull()
                // On a missing payload the previous list and adapter stay as they were.
                if (data == null) {
                    tvHint.text = "加载场次失败: ${apiErrorMessage(response)}"
                    return@launch
                }
                // Null items become an empty list, which renders the empty view rather than
                // failing.
                shows = data.items.orEmpty().sortByPlayback()
                tvHint.text = "场次 ${data.items.orEmpty().size} 个 · 正在播放自动置顶"
                renderList()
            } catch (t: Exception) {
                tvHint.text = t.userFacingError()
            }
        }
    }

    private fun renderList() {
        val hasShows = shows.isNotEmpty()
        lvShows.visibility = if (hasShows) View.VISIBLE else View.GONE
        tvEmpty.visibility = if (hasShows) View.GONE else View.VISIBLE
        // The adapter is built once per list view and later lists go through update(), so the
        // ListView keeps its scroll position.
        if (adapter == null || lvShows.adapter == null) {
            adapter = ShowListAdapter(requireContext(), shows).also { lvShows.adapter = it }
        } else {
            adapter!!.update(shows)
        }
    }

    private fun List<LiveShowSummary>.sortByPlayback(): List<LiveShowSummary> {
        // Playing shows sort first because true orders above false in descending order; ties go to
        // the newer updatedAt. E.g. A(idle, 5), B(playing, 1), C(idle, 9) becomes B, C, A. The
        // snapshot is taken anew for each comparison.
        return sortedWith(compareByDescending<LiveShowSummary> { LiveControlState.snapshot().isPlayingShow(it.id) }
            .thenByDescending { it.updatedAt })
    }

    private fun openNewShowWizard() {
        // The console opens in wizard mode with no show_id extra.
        startActivity(Intent(requireContext(), ShowConsoleActivity::class.java).putExtra("new_show_wizard", true))
    }

    private fun openConsole(show: LiveShowSummary) {
        startActivity(Intent(requireContext(), ShowConsoleActivity::class.java).putExtra("show_id", show.id))
    }

    private fun showActions(anchor: View, show: LiveShowSummary) {
        // The themed wrapper styles the popup; setForceShowIcon makes the delete icon visible in
        // the menu.
        val themedContext = ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_Giraffe_VoiceActions)
        val popup = PopupMenu(themedContext, anchor, Gravity.END)
        popup.setForceShowIcon(true)
        popup.menu.add(Menu.NONE, MENU_DELETE_SHOW, 1, "删除")
            .setIcon(R.drawable.ic_action_delete)
        popup.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == MENU_DELETE_SHOW) {
                confirmDeleteShow(show)
            }
            // Returning true marks every menu click as handled, including ids other than delete.
            true
        }
        popup.show()
    }

    private fun confirmDeleteShow(show: LiveShowSummary) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("删除场次？")
            .setMessage("删除「${show.title}」后不可恢复，确定继续吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> deleteShow(show) }
            .show()
    }

    private fun deleteShow(show: LiveShowSummary) {
        tvHint.text = "正在删除场次..."
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.get().deleteLiveShow(show.id)
                val data = response.dataOrNull()
                // The show is removed locally only when the server reports ok == true. A null
                // payload or ok == false leaves the list untouched and shows the API error. The
                // list is not reloaded afterwards.
                if (data?.ok == true) {
                    shows = shows.filterNot { it.id == show.id }
                    renderList()
                    tvHint.text = "已删除场次「${show.title}」"
                } else {
                    tvHint.text = "删除场次失败: ${apiErrorMessage(response)}"
                }
            } catch (t: Exception) {
                tvHint.text = t.userFacingError()
            }
        }
    }

    /**
     * Inner, so rows can call showActions and read the fragment's resources.
     */
    private inner class ShowListAdapter(context: Context, items: List<LiveShowSummary>) :
        SimpleArrayAdapter<LiveShowSummary>(context, R.layout.item_plan, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so every field below must be set on each bind.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false)
            val show = rows[position]
            view.findViewById<TextView>(R.id.tv_plan_title).text = show.title
            view.findViewById<TextView>(R.id.tv_plan_subtitle).text =
                "${if (LiveControlState.snapshot().isPlayingShow(show.id)) "本机播放中" else "未播放"} · ${show.productCount} 个商品"
            val badge = view.findViewById<TextView>(R.id.tv_plan_badge)
            badge.text = if (BillingV2.enabled) {
                val runtimeId = show.runtimeId
                // With billing enabled, a runtime whose lease is stopping shows a fixed label
                // instead of the playback label. Shows without a runtimeId always fall through to
                // playbackLabel.
                if (runtimeId != null && LiveBillingLease.stopping(runtimeId)) "待结束"
                else LiveControlState.snapshot().playbackLabel(show.id, show.runtimeId)
            } else {
                LiveControlState.snapshot().playbackLabel(show.id, show.runtimeId)
            }
            // The style is chosen by matching the badge text exactly. Any label other than the two
            // listed, including the stopping label, gets the warning style.
            when (badge.text.toString()) {
                "本机播放中" -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_primary)
                    badge.setTextColor(resources.getColor(R.color.color_primary_variant, null))
                }
                "本机已连接" -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_success)
                    badge.setTextColor(resources.getColor(R.color.color_success, null))
                }
                else -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_warning)
                    badge.setTextColor(resources.getColor(R.color.color_warning_dark, null))
                }
            }

            val moreButton = view.findViewById<MaterialButton>(R.id.btn_show_more)
            // The listener is reassigned on every bind, so a recycled row never acts on the show
            // it displayed before.
            moreButton.setOnClickListener { showActions(it, show) }
            return view
        }
    }
}
