/*
 * Shows one code snippet passed in through fragment arguments, highlights it, and copies it to the
 * clipboard when the copy button is pressed. When the view is created, it reads the stored "payed"
 * preference. It shows a banner ad only when AdPolicy.allowed is true and the user has not paid.
 * It hides the host's bottom navigation on start and destroys the banner along with its view, and
 * it receives the banner's events as its listener.
 */
package com.gallabex.muban.page2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues.TAG
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.gallabex.matlab.AdPolicy
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.SharePayed
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import thereisnospon.codeview.CodeView
import thereisnospon.codeview.CodeViewTheme

class CodeFragment : Fragment(), UnifiedBannerADListener{
    private var codeContent: String? = null
    var payed:Boolean = false//是否付费默认没付费

    companion object {
        // 提供一个方法来创建 CodeFragment 的新实例，并传递代码内容
        fun newInstance(codeContent: String): CodeFragment {
            val fragment = CodeFragment()
            val args = Bundle()
            args.putString("code", codeContent)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取传递给 Fragment 的参数
        arguments?.let {
            codeContent = it.getString("code")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 加载代码详情布局
        return inflater.inflate(R.layout.fragment_code, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 获取并设置 CodeView 的内容
        val codeView = view.findViewById<CodeView>(R.id.codeDetailCodeView)
        codeView.setTheme(CodeViewTheme.ANDROIDSTUDIO).fillColor()
        // A missing argument shows an empty snippet instead of failing.
        codeView.showCode(codeContent ?: "")

        // 设置复制按钮的点击事件
        val copyButton = view.findViewById<Button>(R.id.copyCodeButton)
        copyButton.setOnClickListener {
            val clipboard =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("code", codeContent)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "代码已复制到剪切板", Toast.LENGTH_SHORT).show()
        }

        var payed_json = SharePayed.getString("payed",requireContext())
        Log.d("aaa",payed_json.toString())
        // Any non-blank stored value counts as paid, and the value itself is not parsed.
        if(!payed_json.isNullOrBlank()){
            Log.d("aaa","付费了")
            payed = true
        }else{
            Log.d("aaa","没付费")
            payed = false
        }
        var adContainer34 = view.findViewById<FrameLayout>(R.id.adContainer34)
        // The container starts empty and hidden, so it stays out of the layout unless both
        // conditions below hold.
        adContainer34.removeAllViews()
        adContainer34.visibility = View.GONE
        if (AdPolicy.allowed && !payed) {
            adContainer34.visibility = View.VISIBLE//显示广告
            bannerView = UnifiedBannerView(activity, "YOUR_BANNER_POS_ID", this)
            adContainer34.addView(bannerView)
            bannerView!!.loadAD()
        }
    }
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        val mainActivity = activity as MainActivity
        // This runs on every start, so coming back from another screen hides the navigation again,
        // while NotificationsFragment shows it.
        mainActivity.hideBottomNavigationView()
    }
    private var bannerView: UnifiedBannerView? = null

    override fun onDestroyView() {
        // 在销毁 Fragment 之前执行必要的清理操作
        // 释放 UnifiedBannerView 资源
        bannerView?.destroy()
        // Destroying the banner before super and clearing the field releases it together with the
        // view, and the next view creation builds a new one.
        bannerView = null
        super.onDestroyView()
    }

    override fun onADReceive() {

    }

    override fun onADClosed() {

    }

    override fun onADLeftApplication() {
        Log.i(TAG, "onADLeftApplication")
    }

    fun onADOpenOverlay() {
        Log.i(TAG, "onADOpenOverlay")
    }

    fun onADCloseOverlay() {
        Log.i(TAG, "onADCloseOverlay")
    }

    override fun onADExposure() {

    }

    override fun onADClicked() {

    }

    /**
     * Nothing happens when a load fails, so the container stays visible with no ad in it.
     */
    override fun onNoAD(adError: AdError?) {

    }

}
