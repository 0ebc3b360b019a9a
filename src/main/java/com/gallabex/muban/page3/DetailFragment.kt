/*
 * Shows one HTML lesson, passed in the arguments under "ziduan", in a WebView, and can add a
 * banner ad above it. onCreateView reads the stored "payed" value and creates and loads a
 * UnifiedBannerView only when AdPolicy.allowed is true and the user has not paid. onDestroyView
 * then releases that banner. onViewCreated wraps the lesson in a styled page that pulls in the
 * Prism stylesheet and script, then loads it. onStart hides the host activity's bottom navigation,
 * and most ad listener callbacks do nothing.
 */
package com.gallabex.muban.page3

import android.content.ContentValues
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.gallabex.matlab.AdPolicy
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.SharePayed
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

class DetailFragment : Fragment(), UnifiedBannerADListener {
    private var bannerView: UnifiedBannerView? = null
    /**
     * Recomputed on every onCreateView from the stored string, so it reflects the stored value at
     * the time the view was last built.
     */
    var payed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 加载 Fragment 的布局
        val view = inflater.inflate(R.layout.fragment_detail, container, false)
        val payedd = SharePayed.getString("payed", requireContext())
        Log.d("aaa", payedd.toString())
        // A null or blank value such as "" or "  " counts as unpaid; any non-blank text, whatever
        // it says, counts as paid.
        if (payedd == null || payedd.isBlank()) {
            Log.d("aaa", "没付费")
            payed = false;
        } else {
            Log.d("aaa", "付费了")
            payed = true
        }
        // Hidden by default with GONE, so when no banner is created the slot takes no layout
        // space.
        val adContainer = view.findViewById<FrameLayout>(R.id.adContainer32)
        // 清除旧视图
        adContainer.removeAllViews()
        // 默认隐藏广告位
        adContainer.visibility = View.GONE

        // 判断是否应该展示广告
        if (AdPolicy.allowed&&!payed) {
            // The fragment passes itself as the listener, so the callbacks at the end of this
            // class receive this banner's events.
            bannerView = UnifiedBannerView(
                activity,
                "YOUR_BANNER_POS_ID",
                this
            )
            adContainer.addView(bannerView)
            // Made visible before loadAD is called, so the slot shows while the ad is still
            // loading, and it stays visible after onNoAD because that callback is empty.
            adContainer.visibility = View.VISIBLE
            // 加载广告
            bannerView?.loadAD()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 获取字段数据
        val htmlData = arguments?.getString("ziduan")

        // 拼接 HTML 的基本结构
        val cssLink =
            "<link href=\"https://cdn.staticfile.org/prism/9000.0.1/themes/prism.css\" rel=\"stylesheet\">"
        val htmlHead =
            "<html><head>\n    <style>\n        body {\n            font-family: Arial, sans-serif;\n            padding: 16px;\n            font-size: 16px;\n            line-height: 1.6;\n        }\n        h2 {\n            font-size: 24px;\n        }\n        ul {\n            padding-left: 20px;\n        }\n        li {\n            margin-bottom: 10px;\n        }\n        img {\n            width: 100%;\n            height: auto;\n        }\n        pre code {\n            font-size: 14px;\n        }\n    </style>\n    $cssLink\n</head><body>"
        // The script sits at the end of the body, so the lesson's code elements already exist when
        // Prism runs, and it needs JavaScript to be enabled below. If "ziduan" is missing,
        // htmlData is null and the concatenation writes the text null into the page.
        val htmlFooter = """
    <script src="https://cdn.staticfile.org/prism/9000.0.1/prism.js"></script>
</body></html>"""
        // 将所有部分拼接在一起
        val completeHtml = htmlHead + htmlData + htmlFooter

        // 获取 WebView 实例
        val webView = view.findViewById<WebView>(R.id.webView)

        // 启用JavaScript
        webView.settings.javaScriptEnabled = true

        // 设置WebView客户端
        webView.webViewClient = object : WebViewClient() {}

        // 加载带 CSS 的 HTML 内容
        webView.loadDataWithBaseURL(null, completeHtml, "text/html", "utf-8", null)
        // Logs the whole assembled page, which may be long.
        Log.d("completeHtml", completeHtml)
    }

    /**
     * Runs each time the fragment becomes started, so the navigation is hidden again after
     * returning to it. The cast throws if the host is not a MainActivity.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        // 隐藏底部导航栏
        (activity as MainActivity).hideBottomNavigationView()
    }

    /**
     * The banner is destroyed and the reference cleared before super, so a later onCreateView
     * builds a fresh banner instead of reusing one tied to the old container.
     */
    override fun onDestroyView() {
        // 销毁广告资源
        bannerView?.destroy()
        bannerView = null
        super.onDestroyView()
    }

    //ui回调 -----------------------------
    override fun onNoAD(adError: AdError?) {

    }

    override fun onADReceive() {

    }

    override fun onADExposure() {
    }

    override fun onADClosed() {
    }

    /**
     * Only this callback and the two overlay methods below log anything.
     */
    override fun onADLeftApplication() {
        Log.i(ContentValues.TAG, "onADLeftApplication")
    }

    fun onADOpenOverlay() {
        Log.i(ContentValues.TAG, "onADOpenOverlay")
    }

    fun onADCloseOverlay() {
        Log.i(ContentValues.TAG, "onADCloseOverlay")
    }

    override fun onADClicked() {
    }
}
