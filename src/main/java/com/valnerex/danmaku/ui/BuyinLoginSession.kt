package com.valnerex.danmaku.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.BuyinAccountRequest
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The shop login in the main screen's overlay: once the user has logged in (a page other than the
 * login page has loaded with a cookie), the cookie is bound as a shop account.
 */
class BuyinLoginSession(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val onBound: (String) -> Unit,
) {
    private var bindJob: Job? = null
    private var bound = false

    @SuppressLint("SetJavaScriptEnabled")
    fun start() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = Unit

            override fun onPageFinished(view: WebView, url: String?) {
                if (url == null || url.startsWith(LOGIN_URL) || url == "about:blank") return
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!cookie.isNullOrBlank()) bind(cookie)
            }
        }
        webView.loadUrl(LOGIN_URL)
    }

    /** Binds once; after a failure the next loaded page tries again. */
    fun bind(cookie: String) {
        if (bound || bindJob?.isActive == true) return
        bindJob = activity.lifecycleScope.launch {
            try {
                val response = ApiClient.get().createBuyinAccount(BuyinAccountRequest(cookie))
                val account = response.dataOrNull()
                if (account != null) {
                    bound = true
                    onBound(account.id)
                } else {
                    Toast.makeText(activity, response.apiErrorMessage(), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity, e.userFacingError(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun goBack(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    fun destroy() {
        bindJob?.cancel()
        bindJob = null
        webView.webViewClient = WebViewClient()
    }

    companion object {
        const val LOGIN_URL = "https://buyin.example/login"
    }
}
