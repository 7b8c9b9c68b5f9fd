/*
 * Turns a checkbox label into consent text in which each protocol title, read from
 * AppRemoteConfig, is a span that calls onOpen with that protocol's name. requiredMessage builds
 * the matching prompt from the same titles. bind installs a touch listener that uses linkAt to
 * find the span under the finger. A link fires only when the press and the release land on the
 * same span. Touches that start on a link are consumed, so they do not toggle the checkbox.
 */
package com.valnerex.danmaku.ui

import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.AppRemoteConfig

object ProtocolConsent {
  fun requiredMessage(names: List<String>): String {
    val titles = names.joinToString("和") { "《${AppRemoteConfig.protocol(it).title}》" }
    return "请先阅读并同意$titles"
  }

  fun bind(checkBox: CheckBox, names: List<String>, statement: String = "", onOpen: (String) -> Unit) {
    val text = SpannableStringBuilder(statement)
    if (statement.isNotEmpty()) text.append("\n")
    text.append("我已阅读并同意")
    for ((index, name) in names.withIndex()) {
      if (index > 0) text.append("和")
      val title = AppRemoteConfig.protocol(name).title
      // The start is taken before appending, so the span covers both the brackets and the title.
      val start = text.length
      text.append("《$title》")
      // Each span captures its own name for its onClick.
      val protocolName = name
      text.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) = onOpen(protocolName)
        },
        start,
        text.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
    }
    checkBox.text = text
    checkBox.setLinkTextColor(checkBox.context.getColor(R.color.color_primary))
    checkBox.movementMethod = LinkMovementMethod.getInstance()
    // Resolve the exact span under the finger and dispatch it explicitly.
    var pressed: ClickableSpan? = null
    // The pressed variable is local to this bind call, so each checkbox tracks its own gesture.
    checkBox.setOnTouchListener { _, event ->
      val span = linkAt(checkBox, text, event)
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // The gesture is claimed only when it starts on a link. Otherwise false lets the
          // checkbox toggle as usual.
          pressed = span
          span != null
        }
        MotionEvent.ACTION_UP -> {
          val opened = pressed
          pressed = null
          // A release outside the link, or on a different link, opens nothing but is still
          // consumed.
          if (opened != null && opened === span) opened.onClick(checkBox)
          opened != null
        }
        MotionEvent.ACTION_CANCEL -> {
          val consumed = pressed != null
          pressed = null
          consumed
        }
        else -> pressed != null
      }
    }
  }

  private fun linkAt(checkBox: CheckBox, text: SpannableStringBuilder, event: MotionEvent): ClickableSpan? {
    val layout = checkBox.layout ?: return null
    // Converts the touch point into text-layout coordinates by removing padding and adding the
    // scroll offset.
    val x = event.x - checkBox.totalPaddingLeft + checkBox.scrollX
    val y = event.y - checkBox.totalPaddingTop + checkBox.scrollY
    if (y < 0f || y >= layout.height) return null
    val line = layout.getLineForVertical(y.toInt())
    // getOffsetForHorizontal snaps to the nearest character, so without this bounds check a tap in
    // blank space beside a short line could hit the link at its end.
    if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
    val offset = layout.getOffsetForHorizontal(line, x)
    // If more than one span matches the offset, the first one is used.
    return text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
  }
}
