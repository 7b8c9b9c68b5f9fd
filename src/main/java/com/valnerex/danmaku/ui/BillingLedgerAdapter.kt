/*
 * Shows a billing ledger as a scrolling list. A caller-supplied header view sits at position 0, a
 * status footer sits at the last position, and day headings and entry rows from
 * BillingPresentation.grouped fill the space between. display replaces all state and redraws the
 * whole list. The view type is worked out from the position and selects both how a view is built
 * and how it is bound. Entry rows switch between a side-by-side layout and a stacked layout.
 * Tapping an entry passes its JsonObject to open, and the footer button calls more.
 */
package com.valnerex.danmaku.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.valnerex.danmaku.R
import com.valnerex.danmaku.billing.BillingPresentation
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject

class BillingLedgerAdapter(
    private val header: View,
    private val open: (JsonObject) -> Unit,
    private val more: () -> Unit,
) : RecyclerView.Adapter<BillingLedgerAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * rows[i] is shown at adapter position i + 1, between the header and the footer.
     */
    private var rows: List<BillingPresentation.Row> = emptyList()
    /**
     * Footer text that shows until the first display call.
     */
    private var status = "正在加载消费记录…"
    /**
     * When this is null, the footer button is hidden.
     */
    private var action: String? = null
    /**
     * When this is true, the footer button stays visible but is disabled.
     */
    private var busy = false

    fun display(entries: List<JsonObject>, status: String, action: String?, busy: Boolean) {
        rows = BillingPresentation.grouped(entries)
        this.status = status
        this.action = action
        this.busy = busy
        // A full refresh, so every visible row binds again with the new state.
        notifyDataSetChanged()
    }

    /**
     * The extra 2 is for the header and the footer. With no rows the count is 2, and the footer
     * sits at position 1.
     */
    override fun getItemCount() = rows.size + 2
    /**
     * Types are 0 for the header, 1 for a day, 2 for an entry and 3 for the footer. With 3 rows
     * the count is 5, so position 4 is the footer and positions 1–3 map to rows[0..2]. The footer
     * check comes before rows is indexed, which keeps the index in range.
     */
    override fun getItemViewType(position: Int) = when {
        position == 0 -> 0
        position == itemCount - 1 -> 3
        rows[position - 1] is BillingPresentation.Row.Day -> 1
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
        val context = parent.context
        val view = when (type) {
            0 -> header
            1 -> TextView(context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
                setPadding(dp(20), dp(10), dp(20), dp(10))
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.billing_secondary))
                // Marks day labels as headings for screen readers.
                ViewCompat.setAccessibilityHeading(this, true)
            }
            // The entry binding expects this layout's root to be a LinearLayout with three
            // children, and child 2 must be a LinearLayout.
            2 -> LayoutInflater.from(context).inflate(R.layout.item_billing_entry, parent, false)
            else -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
                setPadding(dp(24), dp(16), dp(24), dp(24))
                addView(TextView(context).apply {
                    gravity = Gravity.CENTER
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.billing_secondary))
                    // A polite live region makes screen readers announce status changes.
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                })
                addView(MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
                    minHeight = dp(48)
                    setTextColor(ContextCompat.getColor(context, R.color.billing_accent))
                    setOnClickListener { more() }
                })
            }
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The header is shown exactly as it was given.
        if (position == 0) return
        if (position == itemCount - 1) {
            val state = holder.itemView as LinearLayout
            (state.getChildAt(0) as TextView).text = status
            (state.getChildAt(1) as MaterialButton).apply {
                text = action
                visibility = if (action == null) View.GONE else View.VISIBLE
                isEnabled = !busy
            }
            return
        }
        when (val row = rows[position - 1]) {
            is BillingPresentation.Row.Day -> (holder.itemView as TextView).text = "${row.date} · 北京时间"
            is BillingPresentation.Row.Entry -> holder.itemView.let { root ->
                root as LinearLayout
                val item = row.data
                // Stacking happens when any one of these holds: a font scale of 1.3 or more, a
                // screen narrower than 340 dp, a compact balance longer than 13 characters, or a
                // signed amount longer than 12. For example, a screen width of 339 dp stacks even
                // at normal font scale.
                val stack = root.resources.configuration.fontScale >= 1.3f ||
                    root.resources.configuration.screenWidthDp < 340 ||
                    BillingPresentation.compact(BillingPresentation.value(item, "balance_after")).length > 13 ||
                    BillingPresentation.signed(BillingPresentation.value(item, "amount_delta")).length > 12
                // Recycled rows keep their earlier layout, so each property below is set in both
                // branches.
                root.orientation = if (stack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                root.getChildAt(0).visibility = if (stack) View.GONE else View.VISIBLE
                root.getChildAt(1).layoutParams = LinearLayout.LayoutParams(
                    if (stack) LinearLayout.LayoutParams.MATCH_PARENT else 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    if (stack) 0f else 1f,
                ).apply { marginStart = if (stack) 0 else root.dp(10) }
                (root.getChildAt(2) as LinearLayout).apply {
                    gravity = if (stack) Gravity.START else Gravity.END
                    layoutParams = LinearLayout.LayoutParams(
                        if (stack) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = if (stack) 0 else dp(8)
                        topMargin = if (stack) dp(8) else 0
                    }
                }
                holder.itemView.findViewById<TextView>(R.id.entry_title).text = BillingPresentation.title(item)
                holder.itemView.findViewById<TextView>(R.id.entry_time).text =
                    BillingPresentation.time(BillingPresentation.value(item, "created_at"))
                holder.itemView.findViewById<TextView>(R.id.entry_amount).apply {
                    text = BillingPresentation.signed(BillingPresentation.value(item, "amount_delta"))
                    setTextColor(ContextCompat.getColor(
                        context,
                        if (BillingPresentation.positive(BillingPresentation.value(item, "amount_delta"))) R.color.billing_income
                        else R.color.billing_text,
                    ))
                }
                holder.itemView.findViewById<TextView>(R.id.entry_balance).text =
                    "余额 ${BillingPresentation.compact(BillingPresentation.value(item, "balance_after"))}"
                holder.itemView.findViewById<ImageView>(R.id.entry_icon).setImageResource(when {
                    BillingPresentation.positive(BillingPresentation.value(item, "amount_delta")) -> R.drawable.ic_billing_income
                    BillingPresentation.value(item, "meter") == "live_minutes" -> R.drawable.ic_billing_clock
                    BillingPresentation.value(item, "meter") == "tts_characters" -> R.drawable.ic_billing_voice
                    else -> R.drawable.ic_billing_receipt
                })
                // The listener is set again on every bind so that a recycled row opens its current
                // entry.
                root.setOnClickListener { open(item) }
            }
        }
    }

    /**
     * Turns dp into pixels and truncates the result. For example, 10 dp at density 2.75 gives 27
     * px.
     */
    private fun View.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
