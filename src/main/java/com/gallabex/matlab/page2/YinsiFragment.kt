/*
 * Shows one of a fixed set of bundled HTML documents, chosen by a fragment argument, in a WebView
 * that has file access, content access and network loads turned off, with loading, error and retry
 * states. onViewCreated checks the argument, binds the views, configures the WebView and registers
 * a back handler. loadDocument then reads the asset, restyles it unless it is the feedback page,
 * and loads it under a local HTTPS origin that WebViewAssetLoader serves. The WebViewClient
 * callbacks switch between the progress, content and error views through the shared
 * mainFrameFailed flag, and handleNavigation sends link taps to the clipboard, a mail app, the
 * WebView itself or an external browser.
 */
package com.gallabex.matlab.page2

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.webkit.WebViewAssetLoader
import com.gallabex.matlab.R
import com.gallabex.matlab.databinding.FragmentYinsiBinding
import kotlin.math.roundToInt
import kotlin.text.Regex

class YinsiFragment : Fragment() {

    companion object {
        /**
         * Argument key read in onViewCreated; a missing value or one outside ALLOWED_DOCUMENTS
         * falls back to DEFAULT_DOCUMENT.
         */
        private const val ARG_DOCUMENT = "canshu"
        private const val DEFAULT_DOCUMENT = "yinsi"
        private const val FEEDBACK_DOCUMENT = "fankui"
        private const val LOCAL_ASSET_HOST = "documents.matlab.local"
        private const val ASSET_PATH = "/assets/"
        /**
         * Base origin for loadDataWithBaseURL; isLocalAsset matches links on this host under
         * ASSET_PATH so they stay inside the WebView.
         */
        private const val LOCAL_ASSET_ORIGIN = "https://$LOCAL_ASSET_HOST"
        /**
         * Copy requests longer than this are ignored without writing to the clipboard, though the
         * link is still consumed.
         */
        private const val MAX_FEEDBACK_LENGTH = 4000
        /**
         * Checked against the whole mailto string; longer URLs are reported as an invalid address.
         */
        private const val MAX_MAILTO_LENGTH = 30_000
        private val ALLOWED_DOCUMENTS = setOf("yinsi", "xieyi", "huiyuan", FEEDBACK_DOCUMENT)
        /**
         * Every entry of ALLOWED_DOCUMENTS has a title here, so getValue in onViewCreated cannot
         * throw for a validated name.
         */
        private val DOCUMENT_TITLES = mapOf(
            "yinsi" to "隐私政策",
            "xieyi" to "用户协议",
            "huiyuan" to "会员服务协议",
            FEEDBACK_DOCUMENT to "意见反馈"
        )
    }

    private var webView: WebView? = null
    private var progressView: ProgressBar? = null
    private var errorContainer: View? = null
    private var errorMessage: TextView? = null
    private var retryButton: Button? = null
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Set when the main frame fails, so that the onPageFinished that follows does not replace the
     * error view with content; cleared at each page start and each load.
     */
    private var mainFrameFailed = false
    /**
     * Also forms the asset path json/<name>.html, and decides JavaScript, restyling and the
     * feedback-only hooks.
     */
    private var documentName = DEFAULT_DOCUMENT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_yinsi, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // For example "xieyi" is kept, while null or any unlisted string becomes DEFAULT_DOCUMENT.
        documentName = arguments?.getString(ARG_DOCUMENT)
            ?.takeIf { it in ALLOWED_DOCUMENTS }
            ?: DEFAULT_DOCUMENT

        val binding = FragmentYinsiBinding.bind(view)
        webView = binding.thirdWebview
        progressView = binding.thirdProgress
        errorContainer = binding.thirdErrorContainer
        errorMessage = binding.thirdErrorMessage
        retryButton = binding.thirdRetryButton

        binding.thirdTitle.setText(DOCUMENT_TITLES.getValue(documentName))
        binding.thirdCloseButton.setOnClickListener { navigateBack() }
        retryButton?.setOnClickListener { loadDocument() }

        // configureWebView reads documentName, so the name must be resolved first, and the client
        // must be installed before loadDocument starts the first load.
        configureWebView()
        registerBackHandler()
        loadDocument()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val target = webView ?: return
        target.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.app_surface))

        target.settings.apply {
            // Only the feedback page runs scripts; the other documents load with JavaScript off.
            javaScriptEnabled = documentName == FEEDBACK_DOCUMENT
            setJavaScriptCanOpenWindowsAutomatically(false)
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Remote loads are blocked, but pages on the local origin are still answered by the
            // intercepting asset loader.
            blockNetworkLoads = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = false
            useWideViewPort = false
            // Follows the system font scale within 100–200: scale 1.3 gives 130, 0.85 gives 85 and
            // is raised to 100, and 2.5 is capped at 200.
            textZoom = (resources.configuration.fontScale * 100)
                .roundToInt()
                .coerceIn(100, 200)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setSafeBrowsingEnabled(true)
            }
        }

        // Serves bundled pages under the local origin, so links between documents open.
        val assetLoader = WebViewAssetLoader.Builder().setDomain(LOCAL_ASSET_HOST)
            .addPathHandler(ASSET_PATH, WebViewAssetLoader.AssetsPathHandler(requireContext())).build()
        target.webViewClient = object : WebViewClient() {
            // Returns null for URLs the loader does not match, and with network loads blocked
            // those are not fetched.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = handleNavigation(request.url)

            // Older WebView versions call this String variant, which goes through the same
            // handleNavigation.
            @Deprecated("Used on older WebView implementations")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleNavigation(Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Cleared here so that a navigation after a failed one can show content again.
                mainFrameFailed = false
                showLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!mainFrameFailed) showContent()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Subresource failures such as a missing image are ignored; only a failure of the
                // page itself shows the error view.
                if (!request.isForMainFrame) return
                mainFrameFailed = true
                showError("文档暂时无法打开，请检查应用资源后重试。")
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                if (!request.isForMainFrame) return
                mainFrameFailed = true
                showError("文档加载失败（${errorResponse.statusCode}），请重试。")
            }
        }
    }

    private fun registerBackHandler() {
        // Enabled from the start, so this fragment takes every back press while its view exists.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = navigateBack()
        }
        // Bound to viewLifecycleOwner, so the dispatcher drops it when the view is destroyed;
        // onDestroyView also removes it directly.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        backCallback = callback
    }

    /**
     * Back first walks the WebView history, and only then leaves through the nav controller.
     */
    private fun navigateBack() {
        val target = webView
        if (target?.canGoBack() == true) {
            target.goBack()
            return
        }
        // With nothing to navigate up to, the callback turns itself off and dispatches back again,
        // so the next handler in line gets the press instead of this one looping.
        if (!findNavController().navigateUp()) {
            backCallback?.isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Also the retry button's action.
     */
    private fun loadDocument() {
        mainFrameFailed = false
        showLoading()
        // Any failure to open or read the asset shows the error view, and the early return skips
        // loading the WebView.
        val html = runCatching {
            requireContext().assets.open("json/$documentName.html").bufferedReader()
                .use { it.readText() }
        }.getOrElse {
            mainFrameFailed = true
            showError("文档资源缺失，请重新安装应用。")
            return
        }

        // The base URL places the page on the local origin, so relative links resolve under
        // /assets/json/ on that host, where the asset loader serves them and isLocalAsset keeps
        // them in the WebView.
        webView?.loadDataWithBaseURL(
            "$LOCAL_ASSET_ORIGIN/assets/json/",
            if (documentName == FEEDBACK_DOCUMENT) html else styleDocument(html),
            "text/html",
            Charsets.UTF_8.name(),
            null
        )
    }

    /**
     * Masks off the alpha byte to get a six-digit CSS hex; 0xFF1A73E8 becomes "#1A73E8".
     */
    private fun cssColor(@ColorRes res: Int): String =
        "#%06X".format(ContextCompat.getColor(requireContext(), res) and 0x00FFFFFF)

    /**
     * Adds app colors and typography marked !important so they win over the document's inline
     * styles; the feedback page is loaded without this.
     */
    private fun styleDocument(html: String): String {
        val style = """
            <style id="app-document-style">
              html, body { margin:0; padding:0; background:${cssColor(R.color.app_surface)} !important; color:${cssColor(R.color.app_text)} !important; }
              body { box-sizing:border-box; max-width:720px; margin:0 auto; padding:24px 20px 40px; font:16px/1.75 system-ui,-apple-system,"PingFang SC","Microsoft YaHei",sans-serif !important; overflow-wrap:anywhere; }
              *, *::before, *::after { box-sizing:border-box; max-width:100%; }
              .document, .section { font:inherit !important; }
              p, li { margin:0 0 14px; font-size:16px !important; line-height:1.75 !important; }
              p span, li span { font-size:inherit !important; font-family:inherit !important; color:inherit !important; }
              h1 { margin:0 0 20px !important; font-size:22px !important; line-height:1.4; font-weight:600; }
              h2, h3, h4 { margin:26px 0 12px !important; font-size:18px !important; line-height:1.5; font-weight:600; }
              h1 span, h2 span, h3 span, h4 span { font-size:inherit !important; font-weight:inherit !important; color:inherit !important; }
              a, a span { color:${cssColor(R.color.app_primary)} !important; text-decoration:underline; text-underline-offset:3px; }
              table { display:block; overflow-x:auto; border-collapse:collapse; }
              td, th { padding:10px; border:1px solid ${cssColor(R.color.app_divider)}; }
              img { max-width:100%; height:auto; }
              div[data-version] { display:none; }
            </style>
        """.trimIndent()
        // The style goes before every closing head tag, matched case-insensitively; a page without
        // one gets the style in front of it.
        return if (html.contains("</head>", ignoreCase = true)) {
            html.replace("</head>", "$style</head>", ignoreCase = true)
        } else {
            style + html
        }
    }

    private fun showLoading() {
        progressView?.visibility = View.VISIBLE
        errorContainer?.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the WebView in the layout while it loads.
        webView?.visibility = View.INVISIBLE
    }

    private fun showContent() {
        progressView?.visibility = View.GONE
        errorContainer?.visibility = View.GONE
        webView?.visibility = View.VISIBLE
    }

    /**
     * Does not set mainFrameFailed; each caller sets it first so a later onPageFinished will not
     * hide the message.
     */
    private fun showError(message: String) {
        progressView?.visibility = View.GONE
        webView?.visibility = View.INVISIBLE
        errorMessage?.text = message
        errorContainer?.visibility = View.VISIBLE
    }

    private fun handleNavigation(uri: Uri): Boolean {
        // Lowercased so that MAILTO: or HTTPS: links match; a missing scheme becomes empty and
        // ends in the unsupported-link toast.
        val scheme = uri.scheme?.lowercase().orEmpty()
        // The feedback page asks for clipboard copies through this custom scheme.
        if (scheme == "feedback-copy" && documentName == FEEDBACK_DOCUMENT) {
            val text = uri.getQueryParameter("text").orEmpty()
            // Blank or overlong text is dropped without notice, and the page gets no callback.
            if (text.isNotBlank() && text.length <= MAX_FEEDBACK_LENGTH) {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("MATLAB 应用反馈", text))
                // Runs the page's hook only if the page defines window.feedbackCopied.
                webView?.evaluateJavascript(
                    "window.feedbackCopied && window.feedbackCopied();",
                    null
                )
            }
            return true
        }
        if (scheme == "mailto") {
            openMailClient(uri.toString())
            return true
        }
        // Returning false lets the WebView load local asset pages itself.
        if (isLocalAsset(uri)) return false
        if (scheme != "http" && scheme != "https") {
            Toast.makeText(requireContext(), "无法打开此链接", Toast.LENGTH_SHORT).show()
            return true
        }
        openExternalPage(uri)
        return true
    }

    /**
     * Scheme and host are compared case-sensitively here, unlike the lowercased scheme in
     * handleNavigation.
     */
    private fun isLocalAsset(uri: Uri): Boolean = uri.scheme == "https" &&
        uri.host == LOCAL_ASSET_HOST &&
        uri.path?.startsWith(ASSET_PATH) == true

    private fun openExternalPage(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // BROWSABLE limits the target to activities that accept links opened from a browser.
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                requireContext(),
                "设备上没有可打开网页的应用",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Takes the address before any query or fragment, removes CR and LF, trims it and keeps at
     * most 320 characters; "mailto:name@host?subject=Hi" gives "name@host".
     */
    private fun openMailClient(url: String) {
        val parsedUri = runCatching { Uri.parse(url) }.getOrNull()
        val recipient = parsedUri
            ?.schemeSpecificPart
            ?.substringBefore("?")
            ?.substringBefore("#")
            ?.replace(Regex("[\\r\\n]"), "")
            ?.trim()
            ?.take(320)
            .orEmpty()

        // The scheme check ignores case; if parsing failed, parsedUri is null and the code falls
        // to the invalid-address message.
        if (parsedUri?.scheme.equals("mailto", ignoreCase = true) &&
            recipient.isNotBlank() &&
            url.length <= MAX_MAILTO_LENGTH
        ) {
            // The full parsed URI, query included, is the intent data, and the cleaned recipient
            // is added as EXTRA_EMAIL.
            val intent = Intent(Intent.ACTION_SENDTO, parsedUri).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            }
            try {
                startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                notifyMailUnavailable("设备上没有可处理邮件的应用，请安装邮件客户端后重试。")
            }
            return
        }

        notifyMailUnavailable("邮件地址无效，无法创建反馈邮件。")
    }

    /**
     * Used both when no mail app exists and when the address is invalid; on the feedback page it
     * also calls the page's optional hook.
     */
    private fun notifyMailUnavailable(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        if (documentName == FEEDBACK_DOCUMENT) {
            webView?.evaluateJavascript(
                "window.feedbackMailClientUnavailable && window.feedbackMailClientUnavailable();",
                null
            )
        }
    }

    /**
     * Stops loading, swaps in a plain client so that old callbacks no longer reach this fragment,
     * blanks and detaches the WebView before destroy, then clears every view reference.
     */
    override fun onDestroyView() {
        backCallback?.remove()
        backCallback = null
        retryButton?.setOnClickListener(null)
        webView?.apply {
            stopLoading()
            webViewClient = WebViewClient()
            loadUrl("about:blank")
            clearHistory()
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            destroy()
        }
        webView = null
        progressView = null
        errorContainer = null
        errorMessage = null
        retryButton = null
        super.onDestroyView()
    }
}
