/*
 * Keeps the chosen account id and its display name in a private SharedPreferences file, read and
 * written one at a time through the two properties or together by save.
 */
package com.valnerex.danmaku.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the last account the user explicitly selected.
 */
class SelectedAccountStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var accountId: String?
        get() = prefs.getString(KEY_ACCOUNT_ID, null)
        set(value) = prefs.edit().putString(KEY_ACCOUNT_ID, value).apply()

    var displayName: String?
        get() = prefs.getString(KEY_DISPLAY_NAME, null)
        set(value) = prefs.edit().putString(KEY_DISPLAY_NAME, value).apply()

    /**
     * Writes both keys in one editor so they land together; apply() saves asynchronously, and a
     * null display name removes that key.
     */
    fun save(accountId: String, displayName: String?) {
        prefs.edit()
            .putString(KEY_ACCOUNT_ID, accountId)
            .putString(KEY_DISPLAY_NAME, displayName)
            .apply()
    }

    companion object {
        private const val PREFS = "giraffe_selected_account"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_DISPLAY_NAME = "display_name"
    }
}
