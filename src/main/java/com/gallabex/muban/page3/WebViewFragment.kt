/*
 * Shows a bundled tutorial page in a WebView that may only open local asset files, with a title
 * bar, back handling, a progress bar, an error panel with retry and an optional banner ad.
 * onViewCreated binds the views and configures the WebView and its clients. It then restores saved
 * WebView state or loads the URL from the arguments, and finally sets up the banner. Every
 * navigation, whether the first load or a tapped link, is checked by isAllowedTutorialUri. The
 * WebViewClient and loadRequestedTutorial share mainFrameFailed so that an error panel shown by
 * showError survives the page-finished callback. onDestroyView tears down the banner and the
 * WebView and clears every view reference.
 */
package com.gallabex.muban.page3

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.gallabex.matlab.AdPolicy
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.SharePayed
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

/**
 * The fragment is also the banner listener passed to UnifiedBannerView, so the ad callbacks at the
 * end arrive here.
 */
class WebViewFragment : Fragment(), UnifiedBannerADListener {
    private var webView: WebView? = null
    private var loadingIndicator: ProgressBar? = null
    private var errorPanel: View? = null
    private var errorMessage: TextView? = null
    private var adContainer: FrameLayout? = null
    private var bannerView: UnifiedBannerView? = null
    /**
     * Set to true only by a main-frame error. It is reset at every page start and before every
     * load, and onPageFinished reads it.
     */
    private var mainFrameFailed = false

    /**
     * A missing, null or blank title argument falls back to DEFAULT_TITLE. onReceivedTitle
     * compares against DEFAULT_TITLE, so a page title also replaces an explicit argument equal to
     * DEFAULT_TITLE.
     */
    private val requestedTitle: String
        get() = arguments?.getString(ARG_TITLE).orEmpty().ifBlank { DEFAULT_TITLE }

    /**
     * Empty when the argument is absent, which loadRequestedTutorial reports as no content.
     */
    private val requestedUrl: String
        get() = arguments?.getString(ARG_URL).orEmpty()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_web_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webView)
        loadingIndicator = view.findViewById(R.id.webLoading)
        errorPanel = view.findViewById(R.id.webErrorPanel)
        errorMessage = view.findViewById(R.id.webErrorMessage)
        adContainer = view.findViewById(R.id.adContainer889)

        view.findViewById<TextView>(R.id.webTitle).text = requestedTitle
        view.findViewById<View>(R.id.webBack).setOnClickListener { navigateBack() }
        view.findViewById<MaterialButton>(R.id.webRetry).setOnClickListener {
            loadRequestedTutorial(forceReload = true)
        }

        configureWebView(requireNotNull(webView))
        // Tied to viewLifecycleOwner, so the callback goes away with the view. It makes system
        // back walk the WebView history before leaving the fragment.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            navigateBack()
        }

        // Only load the tutorial when no previous WebView state could be restored
        if (savedInstanceState?.let { webView?.restoreState(it) } == null) {
            loadRequestedTutorial(forceReload = false)
        }
        configureBanner()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(target: WebView) {
        target.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = false
            databaseEnabled = false
            allowFileAccess = true
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            blockNetworkLoads = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // The system font scale becomes a percentage in the range 100 to 200. For example, 1.3
            // gives 130, 0.85 gives 85 which is raised to 100, and 2.5 gives 250 which is cut to
            // 200.
            textZoom = (resources.configuration.fontScale * 100).toInt().coerceIn(100, 200)
            mediaPlaybackRequiresUserGesture = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
        }
        target.isFocusable = true
        target.isFocusableInTouchMode = true
        target.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // A request without a URL is blocked by returning true.
                val uri = request?.url ?: return true
                // Returning false lets the WebView load the allowed URI itself.
                if (isAllowedTutorialUri(uri)) return false
                // Blocked subframe navigations are dropped silently, and only a blocked main-frame
                // navigation shows the toast.
                if (request?.isForMainFrame == true) {
                    Toast.makeText(
                        requireContext(), "为保护隐私，教程页不允许打开外部链接", Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Clearing the flag here keeps an earlier failure from hiding the result of the
                // new page.
                mainFrameFailed = false
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loadingIndicator?.visibility = View.GONE
                // onPageFinished also runs after a failed load, so the flag keeps the error panel
                // visible in that case.
                if (!mainFrameFailed) {
                    errorPanel?.visibility = View.GONE
                    view?.announceForAccessibility("${requestedTitle} 已加载")
                }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Errors for subresources such as images are ignored, and only a main-frame
                // failure switches to the error panel.
                if (request?.isForMainFrame == true) {
                    mainFrameFailed = true
                    showError("教程加载失败，请重试")
                }
            }
        }
        target.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                loadingIndicator?.progress = newProgress
                // The bar stays visible while progress is from 0 to 99 and hides at 100.
                loadingIndicator?.visibility = if (newProgress in 0..99) View.VISIBLE else View.GONE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The page's own title is shown only when no usable title argument was given.
                if (requestedTitle == DEFAULT_TITLE && !title.isNullOrBlank()) {
                    this@WebViewFragment.view?.findViewById<TextView>(R.id.webTitle)?.text = title
                }
            }
        }
    }

    private fun configureBanner() {
        // Any non-blank stored "payed" value disables the banner.
        val payed = SharePayed.getString("payed", requireContext())
        if (AdPolicy.allowed && payed.isNullOrBlank()) {
            val banner = UnifiedBannerView(requireActivity(), BANNER_POSITION_ID, this)
            bannerView = banner
            adContainer?.let { container ->
                container.visibility = View.VISIBLE
                container.addView(banner)
            }
            banner.loadAD()
        } else {
            bannerView?.destroy()
            bannerView = null
            adContainer?.removeAllViews()
            adContainer?.visibility = View.GONE
        }
    }

    private fun loadRequestedTutorial(forceReload: Boolean) {
        val target = webView ?: return
        // A blank argument yields null, so it reaches the same error as a disallowed URI.
        val uri = requestedUrl.takeIf { it.isNotBlank() }?.toUri()
        if (uri == null || !isAllowedTutorialUri(uri)) {
            showError("未找到可用的教程内容")
            return
        }
        mainFrameFailed = false
        errorPanel?.visibility = View.GONE
        showLoading()
        // Reload only when the WebView already shows exactly the requested URL, otherwise loadUrl
        // starts a fresh navigation.
        if (forceReload && target.url == requestedUrl) target.reload() else target.loadUrl(requestedUrl)
    }

    private fun isAllowedTutorialUri(uri: Uri): Boolean {
        // about:blank is accepted only as that exact string.
        if (uri.scheme == "about" && uri.toString() == "about:blank") return true
        if (uri.scheme != "file") return false
        val path = uri.path.orEmpty()
        return TUTORIAL_PATH.matches(path)
    }

    private fun showLoading() {
        errorPanel?.visibility = View.GONE
        loadingIndicator?.apply {
            progress = 0
            visibility = View.VISIBLE
        }
    }

    private fun showError(message: String) {
        loadingIndicator?.visibility = View.GONE
        errorMessage?.text = message
        errorPanel?.visibility = View.VISIBLE
        errorPanel?.announceForAccessibility(message)
    }

    private fun navigateBack() {
        val target = webView
        // Steps back within the page history first and pops the navigation back stack only when
        // the WebView has no history left.
        if (target?.canGoBack() == true) target.goBack() else findNavController().popBackStack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView history is written into the same bundle that onViewCreated hands to
        // restoreState.
        webView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // The WebView's onResume and onPause follow the fragment's own lifecycle.
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.hideBottomNavigationView()
    }

    override fun onDestroyView() {
        bannerView?.destroy()
        bannerView = null
        adContainer?.removeAllViews()
        // Loading is stopped and the clients are replaced first, so late callbacks no longer reach
        // this fragment. The view is then detached from its parent before destroy.
        webView?.apply {
            stopLoading()
            webChromeClient = null
            webViewClient = WebViewClient()
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            destroy()
        }
        // The clients use safe calls, so once these references are null, any late call does
        // nothing.
        webView = null
        loadingIndicator = null
        errorPanel = null
        errorMessage = null
        adContainer = null
        super.onDestroyView()
    }

    /**
     * Most banner callbacks do nothing, and only the leave-application event is logged.
     */
    override fun onADReceive() = Unit
    override fun onNoAD(adError: AdError?) = Unit
    override fun onADClicked() = Unit
    override fun onADExposure() = Unit
    override fun onADClosed() = Unit
    override fun onADLeftApplication() { Log.i(TAG, "onADLeftApplication") }
    /**
     * These two methods only write a log entry.
     */
    fun onADOpenOverlay() { Log.i(TAG, "onADOpenOverlay") }
    fun onADCloseOverlay() { Log.i(TAG, "onADCloseOverlay") }

    private companion object {
        const val ARG_URL = "url"
        const val ARG_TITLE = "title"
        const val DEFAULT_TITLE = "MATLAB 教程"
        const val BANNER_POSITION_ID = "6185042054281486"
        private const val TAG = "ContentValues"

        // Only the bundled tutorial pages matlab1.html to matlab11.html may be shown
        val TUTORIAL_PATH = Regex("""^/android_asset/matlab(?:[1-9]|10|11)\.html$""")
    }
}
