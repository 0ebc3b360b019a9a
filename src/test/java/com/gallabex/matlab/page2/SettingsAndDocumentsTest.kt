/*
 * Checks the settings screen's document cards and the shared document page behind them. Each card
 * navigates to the yinsiFragment destination with a different canshu argument, and the page loads
 * an HTML document whose title tag matches the shown title. Link handling is tested by calling the
 * WebView client's shouldOverrideUrlLoading directly. Copy links go to the clipboard, mailto links
 * become a send-to intent, and web links open a browser, with toasts for links that are refused.
 */
package com.gallabex.matlab.page2

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.idle
import com.gallabex.matlab.launchMain
import com.gallabex.matlab.nav
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsAndDocumentsTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = launchMain()
    }

    private val page get() = activity.findViewById<WebView>(R.id.third_webview)
    /**
     * Returns whether the client took over the URL instead of letting the WebView load it.
     */
    private fun open(url: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)

    @Test
    fun eachCardOpensItsDocumentAndTheCloseButtonsLeave() {
        activity.nav.navigate(R.id.settingFragment)
        idle()
        // The bottom bar is hidden while settings are shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomBar).visibility)
        // All three cards share one destination; only the title and the loaded HTML differ.
        for ((card, title) in listOf(R.id.yinsi_card to "隐私政策", R.id.xieyi_card to "用户协议", R.id.fankui_card to "意见反馈")) {
            activity.findViewById<View>(card).performClick()
            idle()
            assertEquals(R.id.yinsiFragment, activity.nav.currentDestination?.id)
            assertEquals(title, activity.findViewById<TextView>(R.id.third_title).text)
            assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("<title>$title</title>"))
            activity.findViewById<View>(R.id.third_close_button).performClick()
            idle()
            assertEquals(R.id.settingFragment, activity.nav.currentDestination?.id)
        }
        // An unrecognised canshu falls back to the first card's document.
        activity.nav.navigate(R.id.yinsiFragment, bundleOf("canshu" to "unknown"))
        idle()
        assertEquals("隐私政策", activity.findViewById<TextView>(R.id.third_title).text)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // After back, pressing third_close_button2 ends on the home destination.
        activity.findViewById<View>(R.id.third_close_button2).performClick()
        idle()
        assertEquals(R.id.navigation_home, activity.nav.currentDestination?.id)
    }

    @Test
    fun feedbackCopiesAndMailsAndLinksGoOutOrAreRefused() {
        activity.nav.navigate(R.id.yinsiFragment, bundleOf("canshu" to "fankui"))
        idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text query parameter is percent-encoded; after copying, the page is told through a
        // JavaScript callback guarded by an existence check.
        assertTrue(open("feedback-copy://copy?text=%E4%BD%A0%E5%A5%BD"))
        assertEquals("你好", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("window.feedbackCopied && window.feedbackCopied();", shadowOf(page).lastEvaluatedJavascript)
        clipboard.clearPrimaryClip()
        // Blank text and text of 4001 characters are both refused, leaving the cleared clipboard
        // empty.
        open("feedback-copy://copy?text=%20")
        open("feedback-copy://copy?text=" + "a".repeat(4001))
        assertNull(clipboard.primaryClip)

        open("mailto:feedback@gallabex.example?body=hi")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("feedback@gallabex.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // A mailto with no recipient starts nothing and only shows a toast.
        open("mailto:?body=hi")
        assertEquals("邮件地址无效，无法创建反馈邮件。", ShadowToast.getTextOfLatestToast())

        open("https://example.org/page")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Web links open with ACTION_VIEW in the browsable category, while an ftp link is refused
        // with a toast.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        open("ftp://example.org/file")
        assertEquals("无法打开此链接", ShadowToast.getTextOfLatestToast())
    }
}
