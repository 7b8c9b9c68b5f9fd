/*
 * Shows one named protocol in a dialog. The name travels in the fragment arguments, so it survives
 * recreation. The title comes from AppRemoteConfig, and a WebView loads the page that pageUrl
 * builds. show supplies the arguments and a tag per name.
 */
package com.valnerex.danmaku.ui

import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.AppRemoteConfig

/**
 * One protocol (user, privacy, sound): its title from the app config, its page from the API host.
 */
class ProtocolDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val name = requireArguments().getString(ARG_NAME).orEmpty()
        val view = layoutInflater.inflate(R.layout.dialog_protocol, null)
        view.findViewById<WebView>(R.id.webview_protocol).loadUrl(pageUrl(name))
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(AppRemoteConfig.protocol(name).title)
            .setView(view)
            .setPositiveButton("我知道了", null)
            .create()
    }

    companion object {
        private const val ARG_NAME = "name"

        fun pageUrl(name: String): String = ApiClient.baseUrl.trimEnd('/') + "/protocols/" + name

        fun show(manager: FragmentManager, name: String) {
            // The tag includes the name, so each protocol gets a distinct fragment tag.
            ProtocolDialog().apply { arguments = Bundle().apply { putString(ARG_NAME, name) } }
                .show(manager, "protocol_$name")
        }
    }
}
