/*
 * Shows one bundled analysis page in a locked-down WebView and exchanges JSON with it. Every
 * request must pass allowedAsset before the asset loader serves it, and navigation away from
 * PAGE_URL is refused. Page messages come in through the NativeAnalysis bridge and reach onCommand
 * on the UI thread, while send pushes JSON back to window.AnalysisApp. After dispose, the disposed
 * flag stops onCommand, onLoadError and send.
 */
package com.gallabex.matlab.page2

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.gallabex.matlab.AnalysisWebContract
import org.json.JSONObject
import java.io.ByteArrayInputStream

class AnalysisWebView(
    context: Context,
    private val onCommand: (JSONObject) -> Unit,
    private val onLoadError: () -> Unit,
) : WebView(context) {
    companion object {
        /**
         * This is the only main-frame URL allowed, compared without its #fragment, and bridge
         * messages are forwarded only while it is shown.
         */
        const val PAGE_URL = "https://analysis.matlab.local/assets/analysis/index.html"
        private const val ASSET_HOST = "analysis.matlab.local"

        /** Only these exact resource trees may ever cross into the WebView process. */
        internal fun allowedAsset(uri: Uri): Boolean {
            if (uri.scheme != "https" || uri.host != ASSET_HOST) return false
            val path = uri.path.orEmpty()
            // getPath returns the decoded path, so an encoded dot-dot is also rejected here.
            if (".." in path) return false
            return path.startsWith("/assets/analysis/") ||
                path.startsWith("/assets/js/ace/") ||
                path.startsWith("/assets/webfonts/") ||
                path == "/assets/css/all.min.css"
        }
    }

    private val loader: WebViewAssetLoader
    /**
     * Set once by dispose and never cleared. Posted messages and client callbacks check it because
     * they can arrive after teardown.
     */
    private var disposed = false

    init {
        loader = WebViewAssetLoader.Builder()
            .setDomain(ASSET_HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
            .build()
        setBackgroundColor(0xFFF5F7FC.toInt())
        // This is a static switch, so it affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        settings.run {
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // A fontScale of 1.3 gives 130, and 0.85 is raised to 100.
            textZoom = (resources.configuration.fontScale * 100).toInt().coerceIn(100, 200)
            mediaPlaybackRequiresUserGesture = true
        }
        isFocusableInTouchMode = true
        // Bridge calls arrive on a background thread, so onCommand is posted to the UI thread.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(message: String) {
                val command = AnalysisWebContract.parse(message) ?: return
                post {
                    // The message channel is deliberately unavailable once the WebView has been
                    // torn down or if the page has navigated outside the bundled entry document.
                    if (disposed || url?.substringBefore('#') != PAGE_URL) return@post
                    onCommand(command)
                }
            }
        }, "NativeAnalysis")
        setWebViewClient(object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (!allowedAsset(request.url)) {
                    // Returns an empty 403 rather than null, because null would let WebView fetch
                    // the URL itself.
                    return WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                }
                return loader.shouldInterceptRequest(request.url)
            }

            // Returning true cancels the load, so only PAGE_URL, with or without a #fragment, may
            // open.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.url.toString().substringBefore('#') != PAGE_URL

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                url.substringBefore('#') != PAGE_URL

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame && !disposed) onLoadError()
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (url != PAGE_URL || disposed) return
                // The result comes back JSON-encoded, so a missing AnalysisApp reads as the quoted
                // string "undefined".
                evaluateJavascript("typeof window.AnalysisApp") { result ->
                    if (result == "\"undefined\"" && !disposed) onLoadError()
                }
            }
        })
        loadUrl(PAGE_URL)
    }

    fun send(data: JSONObject) {
        if (disposed) return
        // quote makes a JavaScript string literal, so {"a":1} becomes "{\"a\":1}" and receive gets
        // text, not an object.
        val payload = JSONObject.quote(data.toString())
        evaluateJavascript("window.AnalysisApp && window.AnalysisApp.receive($payload);", null)
    }

    /** Stops loading, detaches the JavaScript bridge and destroys the WebView. */
    fun dispose() {
        // The flag is set first so queued posts and late callbacks bail out. After destroy, the
        // view must not be used.
        disposed = true
        stopLoading()
        removeJavascriptInterface("NativeAnalysis")
        destroy()
    }
}
