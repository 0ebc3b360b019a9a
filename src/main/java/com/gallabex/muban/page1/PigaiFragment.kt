/*
 * Takes MATLAB code from the "canshu" argument, checks the cloud-analysis usage quota, posts the
 * code to a cloud endpoint and renders the returned text as Markdown. onCreateView binds the views
 * and shows a banner ad only when AdPolicy allows it and no paid flag is stored. onViewCreated
 * then runs the quota check in the view lifecycle scope and either redirects to the pay screen or
 * calls callCloudAnalysis. OkHttp callbacks run off the main thread and post each view change back
 * through runOnUiThread. The one in-flight Call is kept in cloudCall, so a new request or
 * onDestroyView cancels the previous one.
 */
package com.gallabex.muban.page1

import android.content.ContentValues
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.github.imcloudfloating.markdown.MarkdownIt
import com.gallabex.matlab.AdPolicy
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.ServiceEndpoints
import com.gallabex.matlab.SharePayed
import com.gallabex.matlab.UsageQuotaManager
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class PigaiFragment : Fragment(), UnifiedBannerADListener {
    private var bannerView: UnifiedBannerView? = null
    private lateinit var markView: MarkdownIt

    var payed = false
    /**
     * Holds the cleaned output of the latest successful response; it is written on the OkHttp
     * callback thread and then read inside the UI runnable.
     */
    var markText: String = ""
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var loadingText: TextView
    /**
     * Cancelled before every new request and again in onDestroyView.
     */
    private var cloudCall: Call? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val root: View = inflater.inflate(R.layout.fragment_pigai, container, false)
        markView = root.findViewById<MarkdownIt>(R.id.markdown_view)
        loadingIndicator = root.findViewById(R.id.loading_indicator)
        loadingText = root.findViewById(R.id.loading_text)


        val value = SharePayed.getString("payed", requireContext())
        // Any non-blank stored value counts as paid; a null or blank value means unpaid.
        payed = !value.isNullOrBlank()

        // 广告
        val bannerContainer = root.findViewById<FrameLayout>(R.id.adContainer4)
        // The container is cleared and hidden first, so it stays empty and gone when ads are not
        // allowed or the user has paid.
        bannerContainer.removeAllViews()
        bannerContainer.visibility = View.GONE
        if (AdPolicy.allowed && !payed) {
            bannerView = UnifiedBannerView(activity, "YOUR_BANNER_POS_ID", this)
            bannerContainer.addView(bannerView)
            bannerContainer.visibility = View.VISIBLE
            bannerView?.loadAD()
        }


        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val code = arguments?.getString("canshu").orEmpty()
        // A missing or blank argument shows a message in place of the result, and no quota check
        // or request happens.
        if (code.isBlank()) {
            loadingIndicator.visibility = View.GONE
            loadingText.visibility = View.VISIBLE
            loadingText.text = "没有收到需要分析的 MATLAB 代码"
            markView.visibility = View.GONE
            return
        }

        loadingIndicator.visibility = View.VISIBLE
        loadingText.visibility = View.VISIBLE
        loadingText.text = "正在准备云端分析…"
        markView.visibility = View.GONE
        val quotaManager = UsageQuotaManager(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            quotaManager.refreshChannelPromotion()
            // When the feature is blocked, the user is sent to the pay screen with the feature
            // name, and no request is sent.
            if (!quotaManager.canUse(PaidFeature.CLOUD_ANALYSIS)) {
                findNavController().navigate(
                    R.id.payFragment,
                    bundleOf("blocked_feature" to "CLOUD_ANALYSIS")
                )
                return@launch
            }
            // One key is made per launch and passed to markSucceeded only after a non-blank
            // result, so a failed or empty response records nothing through this path.
            val idempotencyKey = UUID.randomUUID().toString()
            callCloudAnalysis(code) {
                quotaManager.markSucceeded(PaidFeature.CLOUD_ANALYSIS, idempotencyKey)
            }
        }
    }

    private fun callCloudAnalysis(code: String, onSuccess: () -> Unit) {
        // A new client with these timeouts is built for each call.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        val payload = JSONObject()
            .put("code", code)
            .put("mode", "analyze")
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(ServiceEndpoints.resolve("https://cloud-analysis.example/markdown/mtbianyi2.php"))
            .post(payload)
            .build()

        activity?.runOnUiThread {
            loadingIndicator.visibility = View.VISIBLE
            loadingText.visibility = View.VISIBLE
            loadingText.text = "正在分析代码…"
            markView.visibility = View.GONE
        }

        cloudCall?.cancel()
        cloudCall = client.newCall(request).also { call ->
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    // A call cancelled by a newer request or by onDestroyView ends here without
                    // showing the error text or toast.
                    if (call.isCanceled()) return
                    Log.e("CloudAnalysis", "PHP request failed", exception)
                    activity?.runOnUiThread {
                        loadingIndicator.visibility = View.GONE
                        loadingText.visibility = View.VISIBLE
                        loadingText.text = "云端分析暂时不可用，请稍后重试"
                        Toast.makeText(context, "云端分析暂时不可用，请稍后重试", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val responseText = response.body?.string().orEmpty()
                        // A body that is not valid JSON gives null here and is treated as a
                        // failure below.
                        val json = runCatching { JSONObject(responseText) }.getOrNull()
                        // Three cases fail: a non-2xx status, an unparsable body, or "success"
                        // being absent or false. For example, a 400 with a non-blank "error" shows
                        // that text; a 400 without one shows the invalid-code message; a 500, or a
                        // 200 with success false, shows the generic unavailable message.
                        if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
                            val message = if (response.code == 400) {
                                json?.optString("error")?.takeIf { it.isNotBlank() } ?: "提交的代码无效"
                            } else {
                                "云端分析暂时不可用，请稍后重试"
                            }
                            activity?.runOnUiThread {
                                loadingIndicator.visibility = View.GONE
                                loadingText.visibility = View.VISIBLE
                                loadingText.text = message
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            }
                            return
                        }

                        // Strips one surrounding code fence. For example, "```matlab\nx = 1;\n```"
                        // becomes "x = 1;". A fence tag other than matlab, text or plaintext is
                        // not fully removed, because only the bare ``` is matched.
                        markText = json.optString("output").trim()
                            .replace(Regex("^```(?:matlab|text|plaintext)?\\s*", RegexOption.IGNORE_CASE), "")
                            .replace(Regex("\\s*```$"), "")
                            .trim()
                        // onSuccess runs on the callback thread, before the UI update is posted,
                        // and only for non-blank output.
                        if (markText.isNotBlank()) onSuccess()
                        activity?.runOnUiThread {
                            loadingIndicator.visibility = View.GONE
                            if (markText.isBlank()) {
                                loadingText.visibility = View.VISIBLE
                                loadingText.text = "云端返回内容为空"
                                markView.visibility = View.GONE
                            } else {
                                loadingText.visibility = View.GONE
                                markView.visibility = View.VISIBLE
                                markView.setMarkdownString(markText)
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        // Releases the banner and cancels the request when the view goes away, so a cancelled
        // call's onFailure returns early.
        bannerView?.destroy()
        bannerView = null
        cloudCall?.cancel()
        cloudCall = null
        super.onDestroyView()
    }


    /**
     * Hides the host's bottom navigation each time the fragment starts. The host activity must be
     * a MainActivity, or the cast throws.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm","onStart onStart")
        (activity as MainActivity).hideBottomNavigationView()
    }

    /**
     * The banner listener callbacks do nothing here apart from the log lines below.
     */
    override fun onADReceive() {

    }
    override fun onADExposure() {
    }

    // call back when banner clicked.
    override fun onADClicked() {
    }

    // call back when banner closed.
    override fun onADClosed() {
    }

    // call back when exception occurs.
    override fun onNoAD(adError: AdError?) {
    }

    // call back when leaving the application.
    override fun onADLeftApplication() {
        Log.i(ContentValues.TAG, "onADLeftApplication");
    }
    /**
     * These two methods carry no override modifier, so they are plain methods that only log.
     */
    fun onADOpenOverlay() {
        Log.i(ContentValues.TAG, "onADOpenOverlay");
    }

    // call back when mask closed.
    fun onADCloseOverlay() {
        Log.i(ContentValues.TAG, "onADCloseOverlay");
    }
}
