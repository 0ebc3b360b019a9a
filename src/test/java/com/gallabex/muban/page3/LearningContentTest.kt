/*
 * Walks the learning screens: the Compose lesson catalog, the tutorial list with its WebView
 * reader, the materials download dialog and the tutorial detail page. Free items open directly.
 * Locked ones navigate to the pay screen with CONTENT_ACCESS as the blocked feature and a resume
 * payload naming the item. unlockFromPayScreen grants a purchase unlock, writes the feature and
 * payload into the previous entry's saved state and pops back. Each screen must then reopen the
 * item the payload names. Compose lessons are clicked by the whole description text of their card.
 */
package com.gallabex.muban.page3

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.matlab.AppWithServer
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.UnlockSource
import com.gallabex.matlab.clickCompose
import com.gallabex.matlab.composeNodes
import com.gallabex.matlab.composeTexts
import com.gallabex.matlab.idle
import com.gallabex.matlab.launchMain
import com.gallabex.matlab.nav
import com.gallabex.matlab.page3.Tutorial
import com.gallabex.matlab.quota
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LearningContentTest {
    @get:Rule
    val app = AppWithServer()
    private val activity get() = app.activity
    private val root get() = activity.window.decorView

    /** Reports an unlock for [payload] from the pay screen, as PayFragment does, and returns. */
    private fun unlockFromPayScreen(payload: String) {
        // The grant makes content available before the screen resumes, while the saved-state keys
        // tell it which feature and item to resume.
        quota().grantPermanentUnlock(UnlockSource.PURCHASE)
        activity.nav.previousBackStackEntry!!.savedStateHandle.apply {
            set("payment_unlocked_feature", "CONTENT_ACCESS")
            set("payment_resume_payload", payload)
        }
        // Popping returns to the screen that was blocked, which reads the two keys and opens the
        // item.
        activity.nav.popBackStack()
        idle()
    }

    @Test
    fun lessonCatalogSearchesOpensFreeLessonsAndSendsLockedOnesToPay() {
        activity.nav.navigate(R.id.daimaFragment)
        idle()
        assertTrue(composeTexts(root).contains("认识 MATLAB"))
        // The search field is the first node with a SetText action, and invoking that action feeds
        // text straight into it.
        val search = composeNodes(root).first { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config }
        fun search(text: String) {
            search.config[androidx.compose.ui.semantics.SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
            idle()
        }
        // Surrounding spaces are ignored, and the next query finds the same lesson by text other
        // than its title.
        search("  矩阵转置 ")
        assertTrue(composeTexts(root).contains("矩阵转置"))
        assertTrue(!composeTexts(root).contains("认识 MATLAB"))
        search("交换矩阵的行与列")
        assertTrue(composeTexts(root).contains("矩阵转置"))
        // An empty query restores the full list before the lesson clicks below.
        search("")

        clickCompose(root, "第 1 课，认识 MATLAB。认识数值计算、编程与数据可视化。点击阅读")
        // Reading a lesson hides the bottom bar; back returns to the catalog.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomBar).visibility)
        assertTrue(composeTexts(root).contains("第 1 课"))
        clickCompose(root, "返回")
        assertTrue(composeTexts(root).contains("开发首页"))

        search("向量基础")
        clickCompose(root, "第 11 课，向量基础。创建、索引和运算一维数据。进阶课程，点击查看解锁方式")
        assertEquals(R.id.payFragment, activity.nav.currentDestination?.id)
        val arguments = activity.nav.currentBackStackEntry!!.arguments!!
        assertEquals("CONTENT_ACCESS", arguments.getString("blocked_feature"))
        // Lesson 11 is locked, and its resume payload is 10.
        assertEquals("10", arguments.getString("resume_payload"))
        unlockFromPayScreen("10")
        // After the unlock the catalog opens lesson 11 itself.
        assertTrue(composeTexts(root).contains("第 11 课"))
    }

    @Test
    fun tutorialsOpenTheirPagesAndPaidOnesGoToPay() {
        activity.nav.navigate(R.id.gongjuFragment)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(10, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The first of the ten tutorials is free and opens its bundled asset page, passing url and
        // title arguments.
        assertEquals("免费", first.findViewById<TextView>(R.id.tvAccessLabel).text)
        first.performClick()
        idle()
        assertEquals(R.id.webViewFragment, activity.nav.currentDestination?.id)
        val args = activity.nav.currentBackStackEntry!!.arguments!!
        assertEquals("file:///android_asset/matlab1.html", args.getString("url"))
        assertEquals("MATLAB 基础入门", activity.findViewById<TextView>(R.id.webTitle).text)
        val page = activity.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/matlab1.html", shadowOf(page).lastLoadedUrl)
        // Back first steps through the page history, then leaves.
        shadowOf(page).pushEntryToHistory("file:///android_asset/matlab1.html")
        shadowOf(page).pushEntryToHistory("file:///android_asset/matlab2.html")
        // With two history entries the first press calls goBack and stays on the page, and the
        // second press leaves for the tutorial list.
        activity.findViewById<View>(R.id.webBack).performClick()
        idle()
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertEquals(R.id.webViewFragment, activity.nav.currentDestination?.id)
        activity.findViewById<View>(R.id.webBack).performClick()
        idle()
        assertEquals(R.id.gongjuFragment, activity.nav.currentDestination?.id)

        val paidList = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling first ensures a holder is bound at position 6 before it is looked up.
        paidList.scrollToPosition(6)
        idle()
        paidList.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        idle()
        assertEquals(R.id.payFragment, activity.nav.currentDestination?.id)
        // Position 6 carries payload 7 and, once unlocked, opens matlab7.html, so payload and page
        // number are the position plus one.
        assertEquals("7", activity.nav.currentBackStackEntry!!.arguments!!.getString("resume_payload"))
        unlockFromPayScreen("7")
        assertEquals(R.id.webViewFragment, activity.nav.currentDestination?.id)
        assertEquals("file:///android_asset/matlab7.html", activity.nav.currentBackStackEntry!!.arguments!!.getString("url"))
        activity.nav.popBackStack()
        idle()

        // The interactive algorithm card opens matlab11.html.
        activity.findViewById<View>(R.id.cvInteractiveAlgo).performClick()
        idle()
        assertEquals("file:///android_asset/matlab11.html", activity.nav.currentBackStackEntry!!.arguments!!.getString("url"))
    }

    @Test
    fun aUrlOutsideTheTutorialsIsRefused() {
        activity.nav.navigate(R.id.webViewFragment, bundleOf("url" to "https://example.org/", "title" to "外部"))
        idle()
        // A URL outside the bundled tutorials shows the error panel instead of the page.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webErrorPanel).visibility)
        assertEquals("未找到可用的教程内容", activity.findViewById<TextView>(R.id.webErrorMessage).text)
    }

    @Test
    fun materialsNeedContentAccessThenShowTheDialog() {
        activity.nav.navigate(R.id.xuexiFragment)
        idle()
        activity.findViewById<View>(R.id.button_download).performClick()
        // The access check may finish later, so the pay screen is awaited.
        com.gallabex.matlab.waitUntil { activity.nav.currentDestination?.id == R.id.payFragment }
        assertEquals("download_materials", activity.nav.currentBackStackEntry!!.arguments!!.getString("resume_payload"))
        unlockFromPayScreen("download_materials")
        // Once unlocked, the materials screen shows its download dialog; the positive button
        // copies the download information.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.isNotBlank())

        activity.findViewById<View>(R.id.button_download).performClick()
        // Each press builds a new dialog, so the wait is for a different instance than the one
        // already used.
        com.gallabex.matlab.waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog) !== dialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button opens the download link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // With no browser the toast says so and the dialog comes back.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<View>(R.id.button_download).performClick()
        idle()
        // Kept so the check below can prove the dialog shown afterwards is a new one.
        val beforeNoBrowser = ShadowDialog.getLatestDialog() as AlertDialog
        beforeNoBrowser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("未找到浏览器，请复制下载信息后打开", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).let { it !== beforeNoBrowser && it.isShowing })
    }

    @Test
    fun tutorialDetailShowsTheLessonHtmlAndTheAdapterReportsClicks() {
        // The ziduan argument carries raw HTML, which the detail page loads into its WebView.
        activity.nav.navigate(R.id.detailFragment, bundleOf("ziduan" to "<p>一段课程</p>"))
        idle()
        val page = (activity.nav.let { activity.findViewById<WebView>(R.id.webView) })
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("<p>一段课程</p>"))

        var clicked: Pair<Int, Tutorial>? = null
        val tutorials = listOf(Tutorial("第一课", "a"), Tutorial("第二课", "b"))
        // The listener receives both the position and the Tutorial at that position.
        val adapter = TutorialAdapter(tutorials, object : TutorialAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, tutorial: Tutorial) {
                clicked = position to tutorial
            }
        })
        val list = RecyclerView(activity).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
            this.adapter = adapter
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 800)
        }
        val holder = list.findViewHolderForAdapterPosition(1) as TutorialAdapter.ViewHolder
        // The holder's file name view shows the tutorial's first constructor value.
        assertEquals("第二课", holder.fileNameTextView.text)
        holder.itemView.performClick()
        assertEquals(tutorials[1], clicked?.second)
    }
}
