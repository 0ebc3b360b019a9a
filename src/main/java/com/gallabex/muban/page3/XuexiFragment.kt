/*
 * Checks the PaidFeature.CONTENT_ACCESS quota before showing a dialog with download details. When
 * the view is created, a promotion refresh starts. A click shows the dialog at once if access is
 * already granted. Otherwise it disables the button, waits for that refresh and restores the
 * button. It then shows the dialog, or navigates to payFragment with the blocked feature and a
 * resume payload. If this back-stack entry's saved state later holds matching unlock keys, the
 * dialog opens again without a click.
 */
package com.gallabex.muban.page3

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import kotlinx.coroutines.launch

class XuexiFragment : Fragment(R.layout.fragment_xuexi) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val quotaManager = UsageQuotaManager(requireContext())
        val downloadButton = view.findViewById<MaterialButton>(R.id.button_download)
        // The click handler waits for this refresh before deciding whether access is granted.
        val promotionCheckJob = viewLifecycleOwner.lifecycleScope.launch {
            quotaManager.refreshChannelPromotion()
        }
        downloadButton.setOnClickListener {
            // If access is already granted, the dialog opens straight away and the refresh job is
            // not awaited.
            if (quotaManager.canUse(PaidFeature.CONTENT_ACCESS)) {
                showDownloadDialog()
                return@setOnClickListener
            }

            // Disabling the button stops repeated taps from starting several waits.
            // setDownloadButtonReady undoes these changes before either branch below runs.
            downloadButton.isEnabled = false
            downloadButton.text = "正在确认权限…"
            downloadButton.contentDescription = "正在确认学习资料下载权限"
            downloadButton.announceForAccessibility("正在确认下载权限")

            viewLifecycleOwner.lifecycleScope.launch {
                // join returns at once if the refresh has already finished. Both coroutines run in
                // the view lifecycle scope, so they end with the view.
                promotionCheckJob.join()
                setDownloadButtonReady(downloadButton)
                if (quotaManager.canUse(PaidFeature.CONTENT_ACCESS)) {
                    showDownloadDialog()
                } else {
                    // The payload string sent here is the one compared below, when the user comes
                    // back, to decide whether to reopen the dialog.
                    findNavController().navigate(
                        R.id.payFragment,
                        bundleOf(
                            "blocked_feature" to "CONTENT_ACCESS",
                            "resume_payload" to DOWNLOAD_PAYLOAD
                        )
                    )
                }
            }
        }

        val savedStateHandle = findNavController().currentBackStackEntry
            ?.savedStateHandle
        // remove reads and clears each key in one step, so a recreated view does not show the
        // resumed dialog a second time. Both values are null when there is no current back-stack
        // entry.
        val unlockedFeature = savedStateHandle?.remove<String>("payment_unlocked_feature")
        val resumePayload = savedStateHandle?.remove<String>("payment_resume_payload")
        // All three conditions must hold. An unlock for another feature or payload, or a canUse
        // that still returns false, leaves the screen idle.
        if (unlockedFeature == "CONTENT_ACCESS" &&
            resumePayload == DOWNLOAD_PAYLOAD &&
            quotaManager.canUse(PaidFeature.CONTENT_ACCESS)
        ) {
            // post delays the dialog until a later pass of the main thread, after onViewCreated
            // has returned.
            view.post { showDownloadDialog() }
        }
    }

    /**
     * Puts back the idle label and accessibility description that were replaced during the
     * permission wait.
     */
    private fun setDownloadButtonReady(button: MaterialButton) {
        button.isEnabled = true
        button.text = DOWNLOAD_BUTTON_TEXT
        button.contentDescription = DOWNLOAD_BUTTON_DESCRIPTION
    }

    private fun showDownloadDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setBackground(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.xuexi_resource_card_background
                )
            )
        .setTitle("学习资料下载地址")
        .setMessage(DOWNLOAD_DIALOG_TEXT)
            .setNegativeButton("关闭", null)
            .setNeutralButton("打开网盘") { _, _ ->
                try {
                    // ACTION_VIEW hands the share link to whichever installed app handles the URI.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(DOWNLOAD_URL)
                    )
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        requireContext(),
                        "未找到浏览器，请复制下载信息后打开",
                        Toast.LENGTH_LONG
                    ).show()
                    // Pressing the button has already closed the dialog, so it is rebuilt here and
                    // the user can still copy the text.
                    showDownloadDialog()
                }
            }
            .setPositiveButton("复制下载信息") { _, _ ->
                val clipboard = requireActivity().getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager
                // The clip holds the whole dialog text, link and extraction code together, as
                // plain text.
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "MATLAB 学习资料下载信息",
                        DOWNLOAD_DIALOG_TEXT
                    )
                )
                Toast.makeText(
                    requireContext(),
                    "下载信息已复制到剪贴板",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .show()
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as? MainActivity
        // Bottom navigation is shown on each start unless MainActivity reports isShowing. If the
        // host is not MainActivity, the safe cast gives null and nothing happens.
        if (activity != null && !activity.isShowing) {
            activity.showBottomNavigationView()
        }
    }

    companion object {
        private const val DOWNLOAD_PAYLOAD = "download_materials"
        private const val DOWNLOAD_URL = "https://pan.baidu.com/s/SHARE_ID_PLACEHOLDER?pwd=SHARE_CODE"
        private const val DOWNLOAD_BUTTON_TEXT = "获取下载地址"

        private const val DOWNLOAD_BUTTON_DESCRIPTION = "获取学习资料下载地址"
        /**
         * The string template embeds DOWNLOAD_URL, so the dialog text and the clipboard content
         * always carry the same link the neutral button opens.
         */
        private const val DOWNLOAD_DIALOG_TEXT =
            """百度网盘
$DOWNLOAD_URL

提取码：SHARE_CODE"""
    }

}
