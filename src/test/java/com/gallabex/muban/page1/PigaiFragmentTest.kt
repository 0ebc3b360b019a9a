/*
 * Tests the cloud analysis screen, which takes MATLAB code from its canshu argument, renders the
 * service's Markdown answer as HTML in a MarkdownIt view, and charges one CLOUD_ANALYSIS use. A
 * second analysis after that use lands on the pay screen, and blank code only shows a message in
 * the loading text.
 */
package com.gallabex.muban.page1

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.gallabex.matlab.AppWithServer
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.idle
import com.gallabex.matlab.launchMain
import com.gallabex.matlab.nav
import com.gallabex.matlab.quota
import com.gallabex.matlab.waitUntil
import com.github.imcloudfloating.markdown.MarkdownIt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PigaiFragmentTest {
    @get:Rule
    val app = AppWithServer()
    private val activity get() = app.activity

    @Test
    fun showsTheMarkdownAnswerThenThePayScreenOnceUsedUp() {
        activity.nav.navigate(R.id.pigaiFragment, bundleOf("canshu" to "x = 1\ny = sin(x);"))
        idle()
        val answer = activity.findViewById<MarkdownIt>(R.id.markdown_view)
        // The answer view stays hidden until the reply is rendered, so its visibility marks
        // completion.
        waitUntil { answer.visibility == View.VISIBLE }
        val html = shadowOf(answer).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<strong>代码作用</strong>") && html.contains("sin"))
        assertEquals(1, quota().successfulUses(PaidFeature.CLOUD_ANALYSIS))

        // Popping first makes the next navigation open a new screen that asks again, this time
        // with the use already spent.
        activity.nav.popBackStack()
        activity.nav.navigate(R.id.pigaiFragment, bundleOf("canshu" to "z = 2;"))
        waitUntil { activity.nav.currentDestination?.id == R.id.payFragment }
        assertEquals("CLOUD_ANALYSIS", activity.nav.currentBackStackEntry!!.arguments!!.getString("blocked_feature"))
    }

    @Test
    fun blankCodeSaysSo() {
        activity.nav.navigate(R.id.pigaiFragment, bundleOf("canshu" to " "))
        idle()
        assertEquals("没有收到需要分析的 MATLAB 代码", activity.findViewById<TextView>(R.id.loading_text).text)
    }
}
