/*
 * Lists tutorials plus one featured algorithm card, and opens each as a bundled HTML asset in a
 * web-view destination. Free tutorials open at once. Paid ones first wait for a quota refresh
 * coroutine, then either open or route to the payment destination with the tutorial id. That id is
 * read back from the saved-state handle when the user returns, so the blocked tutorial can resume.
 * A shared navigationPending flag and disabling the tapped row stop double taps from firing two
 * navigations, and a banner ad appears only when policy allows it and content access is not
 * granted.
 */
package com.gallabex.muban.page3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.matlab.AdPolicy
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import kotlinx.coroutines.launch

class GongjuFragment : Fragment(), UnifiedBannerADListener {

    private val bannerPosId = "YOUR_BANNER_POS_ID"
    private var bannerView: UnifiedBannerView? = null
    /**
     * Set while a tutorial tap is being handled. It is cleared in onStart, when a free open fails,
     * or when a paid check ends while still on this destination.
     */
    private var navigationPending = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_gongju, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val quotaManager = UsageQuotaManager(requireContext())
        // Started once per view. The paid-tutorial check and the banner decision both join it, so
        // canUse reads refreshed state; free tutorials never wait on it.
        val refreshJob = viewLifecycleOwner.lifecycleScope.launch {
            quotaManager.refreshChannelPromotion()
        }

        // This card skips the navigationPending guard and relies only on navigateFromTutorials
        // refusing once the controller has left this destination.
        view.findViewById<View>(R.id.cvInteractiveAlgo).setOnClickListener {
            navigateFromTutorials(
                R.id.webViewFragment,
                bundleOf(
                    "title" to "经典算法与动态图解",
                    "url" to "file:///android_asset/matlab11.html"
                )
            )
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val tutorials = getTutorials()
        recyclerView.adapter = TutorialAdapter(tutorials) { tutorial, sourceView ->
            if (navigationPending || !sourceView.isEnabled) {
                sourceView.announceForAccessibility("正在处理上一项操作")
                return@TutorialAdapter
            }
            navigationPending = true
            sourceView.isEnabled = false
            sourceView.alpha = 0.68f

            if (tutorial.isFree) {
                val openedImmediately = openTutorial(this, tutorial)
                // A false result means the current destination was no longer this fragment, so the
                // row is restored because nothing happened. After a successful open, the row stays
                // dimmed until it is rebound and the flag stays set until onStart.
                if (!openedImmediately) {
                    navigationPending = false
                    sourceView.isEnabled = true
                    sourceView.alpha = 1f
                }
            } else {
                sourceView.announceForAccessibility("正在检查课程访问权限")
                viewLifecycleOwner.lifecycleScope.launch {
                    // A tap on tutorial 6 before the refresh finishes suspends here until the
                    // refresh completes.
                    refreshJob.join()
                    if (quotaManager.canUse(PaidFeature.CONTENT_ACCESS)) {
                        openTutorial(this@GongjuFragment, tutorial)
                    } else {
                        // The id travels as a string, for example "6", and comes back through
                        // payment_resume_payload below.
                        navigateFromTutorials(
                            R.id.payFragment,
                            bundleOf(
                                "blocked_feature" to "CONTENT_ACCESS",
                                "resume_payload" to tutorial.id.toString()
                            )
                        )
                    }
                    // After navigation the row may be detached or recycled, so it is restored only
                    // while it is still in the window.
                    if (sourceView.isAttachedToWindow) {
                        sourceView.isEnabled = true
                        sourceView.alpha = 1f
                    }
                    // Still on this screen: allow further clicks.
                    if (findNavController().currentDestination?.id == R.id.gongjuFragment) {
                        navigationPending = false
                    }
                }
            }
        }

        // Resume the tutorial that was blocked before a successful payment.
        val unlockBackStackEntry = findNavController().currentBackStackEntry
        // remove, not get, consumes the result, so a later view creation cannot reopen the
        // tutorial. Only values set on this fragment's own back-stack entry are seen.
        val unlockedFeature = unlockBackStackEntry
            ?.savedStateHandle
            ?.remove<String>("payment_unlocked_feature")
        // toIntOrNull turns a missing or non-numeric payload into null, which skips the resume.
        val resumeTutorialId = unlockBackStackEntry
            ?.savedStateHandle
            ?.remove<String>("payment_resume_payload")
            ?.toIntOrNull()
        if (unlockedFeature == "CONTENT_ACCESS" && resumeTutorialId != null) {
            // An id not in the list, such as 11, matches nothing and is ignored. This open
            // bypasses navigationPending.
            getTutorials().firstOrNull { it.id == resumeTutorialId }?.let { tutorial ->
                openTutorial(this, tutorial)
            }
        }

        val adContainer = view.findViewById<FrameLayout>(R.id.adContainer888)
        viewLifecycleOwner.lifecycleScope.launch {
            refreshJob.join()
            // Returns before touching the container when ads are disallowed or content access is
            // granted, so no banner is created.
            if (!AdPolicy.allowed || quotaManager.canUse(PaidFeature.CONTENT_ACCESS)) return@launch
            val banner = UnifiedBannerView(
                requireActivity(),
                bannerPosId,
                this@GongjuFragment
            )
            // Kept in a field so onDestroyView can destroy this view's banner.
            bannerView = banner
            adContainer.addView(banner)
            adContainer.visibility = View.VISIBLE
            banner.loadAD()
        }
    }

    private fun openTutorial(fragment: GongjuFragment, tutorial: Tutorial): Boolean {
        val assetUrl = "file:///android_asset/matlab${tutorial.id}.html"
        return fragment.navigateFromTutorials(
            R.id.webViewFragment,
            bundleOf(
                "title" to tutorial.title,
                "url" to assetUrl
            )
        )
    }

    private fun navigateFromTutorials(
        destinationId: Int,
        arguments: Bundle
    ): Boolean {
        val controller = findNavController()
        // Returns false without navigating when another destination is current, for example after
        // an earlier tap already navigated. This keeps a late coroutine or a second tap from
        // navigating from another screen.
        if (controller.currentDestination?.id != R.id.gongjuFragment) return false
        controller.navigate(destinationId, arguments)
        return true
    }

    /**
     * Ids 1 to 5 are free and 6 to 10 are paid. Ids also serve as stable adapter ids and as asset
     * file suffixes, so they must stay unique.
     */
    private fun getTutorials() = listOf(
        Tutorial(1, "MATLAB 基础入门", "了解工作区、变量、数据类型与基本语法", true),
        Tutorial(2, "进阶与可视化实战", "掌握矩阵的创建、索引与各种运算技巧", true),
        Tutorial(3, "高级可视化与统计实战", "精通 plot 等各类二维及三维数据绘图", true),
        Tutorial(4, "控制流与逻辑判断", "学习 if 条件、for/while 循环与逻辑运算", true),
        Tutorial(5, "脚本与函数编写", "掌握 M 文件编写、自定义函数与作用域", true),
        Tutorial(6, "数据导入与导出", "学习读取 Excel、CSV、TXT 等各类数据文件", false),
        Tutorial(7, "线性代数与方程求解", "解析矩阵分解、特征值与线性方程组求解", false),
        Tutorial(8, "数据分析与统计", "精通数据预处理、插值拟合与基本统计分析", false),
        Tutorial(9, "符号计算基础", "探秘 Symbolic Math Toolbox 与微积分推导", false),
        Tutorial(10, "经典算法实现与优化", "深度剖析遗传算法、模拟退火等经典算法", false)
    )

    override fun onStart() {
        super.onStart()
        // Clearing the flag here re-enables taps when the user comes back from a tutorial or the
        // payment screen.
        navigationPending = false
        (activity as MainActivity).showBottomNavigationView()
    }
    override fun onDestroyView() {
        // Each onViewCreated may create a new banner, so each view's banner is destroyed and
        // dropped with that view.
        bannerView?.destroy()
        bannerView = null
        super.onDestroyView()
    }

    /**
     * The ad callbacks are accepted and do nothing.
     */
    override fun onADReceive() = Unit
    override fun onNoAD(error: AdError?) = Unit
    override fun onADExposure() = Unit
    override fun onADClosed() = Unit
    override fun onADClicked() = Unit
    override fun onADLeftApplication() = Unit
    fun onADOpenOverlay() = Unit
    fun onADCloseOverlay() = Unit

    data class Tutorial(
        val id: Int,
        val title: String,
        val desc: String,
        val isFree: Boolean
    )

    /**
     * Binds tutorials to rows and passes the tapped row view to the callback, so the handler can
     * disable that exact row.
     */
    inner class TutorialAdapter(
        private val list: List<Tutorial>,
        private val onClick: (Tutorial, View) -> Unit
    ) : RecyclerView.Adapter<TutorialAdapter.ViewHolder>() {
        init {
            // Stable ids come from getItemId, which returns the tutorial id.
            setHasStableIds(true)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            val tvDesc: TextView = view.findViewById(R.id.tvDesc)
            val ivIcon: ImageView = view.findViewById(R.id.ivIcon)
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvAccessLabel: TextView = view.findViewById(R.id.tvAccessLabel)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tutorial, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tutorial = list[position]
            holder.tvTitle.text = tutorial.title
            holder.tvDesc.text = tutorial.desc
            // Pads to two digits, so 3 becomes "03" and 10 stays "10".
            holder.tvNumber.text = tutorial.id.toString().padStart(2, '0')
            // Resets the state because a recycled holder may still be disabled and dimmed by an
            // earlier click.
            holder.itemView.isEnabled = true
            holder.itemView.alpha = 1f
            holder.tvAccessLabel.text = if (tutorial.isFree) "免费" else "进阶"
            holder.ivIcon.setImageResource(
                if (tutorial.isFree) R.drawable.ic_chevron_right else R.drawable.ic_lock_outline
            )
            ImageViewCompat.setImageTintList(
                holder.ivIcon,
                ContextCompat.getColorStateList(holder.itemView.context, R.color.app_text_muted)
            )
            // Builds one spoken summary holding the lesson number, title, description and the free
            // or advanced label.
            holder.itemView.contentDescription = buildString {
                append("第 ${tutorial.id} 课，${tutorial.title}。")
                append("${tutorial.desc}。")
                append(if (tutorial.isFree) "免费课程" else "进阶课程")
            }
            // The listener is replaced on every bind, so a recycled row reports the tutorial it
            // currently shows.
            holder.itemView.setOnClickListener {
                onClick(tutorial, holder.itemView)
            }
        }

        override fun getItemCount() = list.size

        /**
         * Position 0 gives id 1, matching the tutorial ids rather than positions.
         */
        override fun getItemId(position: Int): Long = list[position].id.toLong()
    }
}
