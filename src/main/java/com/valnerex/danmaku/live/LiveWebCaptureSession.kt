package com.valnerex.danmaku.live

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valnerex.danmaku.ui.LiveWebViewRenderingPolicy

/**
 * Watches the live room in a WebView of its own: the platform script, injected once the page has
 * loaded, hands each viewer event to the bridge `LiveWebCapture.onEvent(json)`. Main thread only.
 */
class LiveWebCaptureSession(
    private val context: Context,
    private val roomUrl: String,
    private val onEvent: (String) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    private var script: String? = null

    var isActive: Boolean = false
        private set

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun start(script: String?) {
        this.script = script
        val view = WebView(context.applicationContext)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        if (LiveWebViewRenderingPolicy.shouldUseSoftwareRendering(Build.FINGERPRINT, Build.MODEL)) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        view.addJavascriptInterface(Bridge(), BRIDGE)
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(page: WebView, url: String?) {
                this@LiveWebCaptureSession.script?.let { page.evaluateJavascript(it, null) }
                onStatus("")
            }

            override fun onReceivedError(page: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) onStatus("直播间页面加载失败，可点击重新连接")
            }
        }
        webView = view
        isActive = true
        view.loadUrl(roomUrl)
    }

    fun reload() {
        webView?.reload()
    }

    fun attachPreview(container: ViewGroup): Boolean {
        val view = webView ?: return false
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return true
    }

    fun detachPreview(container: ViewGroup) {
        webView?.takeIf { it.parent === container }?.let(container::removeView)
    }

    fun close() {
        isActive = false
        webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        webView = null
    }

    /** Called by the page script on a WebView thread; events are handed on on the main thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun onEvent(payload: String) {
            main.post { if (isActive) this@LiveWebCaptureSession.onEvent(payload) }
        }
    }

    companion object {
        const val BRIDGE = "LiveWebCapture"
    }
}
