/*
 * Shows the given message as the error on the room URL input layout.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.R
import com.google.android.material.textfield.TextInputLayout

internal class ResolveRoomInputError(
    private val activity: ShowConsoleActivity
) : (String) -> Unit {
    override fun invoke(message: String) {
        // The view is looked up again on every call instead of being kept.
        activity.findViewById<TextInputLayout>(R.id.til_show_room_url)
            .setError(message)
    }
}
