/*
 * Exercises the analysis web page by calling the fragment's handleCommand with the same versioned
 * JSON a page would send. It then reads back the JSON state the fragment last pushed into its
 * WebView through a receive call. AppWithServer supplies the activity and an analysis service,
 * unless a test points ServiceEndpoints.PROPERTY elsewhere. That lets the tests observe cloud
 * results, the local fallback, cancellation, quota counts and pay redirects. The library, undo,
 * clipboard, share and settings commands are checked through the same command and state pair. A
 * plain JUnit class at the end checks AnalysisQuality.prepare without Android.
 */
package com.gallabex.matlab.page2

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import com.gallabex.matlab.AnalysisBlock
import com.gallabex.matlab.AnalysisQuality
import com.gallabex.matlab.AnalysisSection
import com.gallabex.matlab.AppWithServer
import com.gallabex.matlab.CodeAnalysisDocument
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.ServiceEndpoints
import com.gallabex.matlab.UnlockSource
import com.gallabex.matlab.currentFragment
import com.gallabex.matlab.idle
import com.gallabex.matlab.launchMain
import com.gallabex.matlab.nav
import com.gallabex.matlab.quota
import com.gallabex.matlab.waitUntil
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalysisWebFragmentTest {
    @get:Rule
    val app = AppWithServer()
    private val activity get() = app.activity

    /**
     * Returns the now-current fragment; the cast fails if the destination does not host an
     * AnalysisWebFragment.
     */
    private fun open(destination: Int): AnalysisWebFragment {
        activity.nav.navigate(destination)
        idle()
        return activity.currentFragment as AnalysisWebFragment
    }

    /**
     * Every command carries version 1 and an action name, and extras become top-level keys. For
     * example, "goal" to "analyze" yields {"version":1,"action":"goal","goal":"analyze"}. idle
     * then lets the fragment handle it and push its new state.
     */
    private fun AnalysisWebFragment.command(action: String, vararg extra: Pair<String, Any>) {
        val json = JSONObject().put("version", 1).put("action", action)
        extra.forEach { (key, value) -> json.put(key, value) }
        handleCommand(json)
        idle()
    }

    /** The last state sendState gave the page. */
    private fun AnalysisWebFragment.state(): JSONObject {
        // The WebView is the first child of the fragment's FrameLayout root.
        val page = (requireView() as FrameLayout).getChildAt(0) as WebView
        val script = shadowOf(page).lastEvaluatedJavascript
        // The last script ends with receive(<quoted JSON>); so the argument is cut out between
        // receive( and the closing );.
        val quoted = script.substringAfter("receive(").removeSuffix(");")
        // The argument is a JSON string literal, so wrapping it in an array unquotes it, and the
        // resulting text is parsed again as the state object.
        return JSONObject(JSONArray("[$quoted]").getString(0))
    }

    private fun titles(state: JSONObject): List<String> {
        val sections = state.getJSONObject("result").getJSONArray("sections")
        return (0 until sections.length()).map { sections.getJSONObject(it).getString("title") }
    }

    @Test
    fun analyzeGoesToTheCloudCountsOnceThenOpensThePayScreen() {
        val page = open(R.id.navigation_dashboard)
        // The first submit with the analyze goal reaches the service: the result is not a local
        // fallback and one cloud use is counted.
        page.command("goal", "goal" to "analyze")
        page.command("submit")
        waitUntil { page.state().opt("result") is JSONObject }
        assertEquals(false, page.state().getJSONObject("result").getBoolean("localFallback"))
        assertTrue(titles(page.state()).contains("代码作用"))
        assertEquals(1, quota().successfulUses(PaidFeature.CLOUD_ANALYSIS))

        // Editing the code clears the result.
        page.command("edit", "code" to "x = 1;")
        assertEquals(JSONObject.NULL, page.state().get("result"))

        // With the one counted use spent, the next submit opens the pay screen and names
        // CLOUD_ANALYSIS.
        page.command("submit")
        waitUntil { activity.nav.currentDestination?.id == R.id.payFragment }
        assertEquals("CLOUD_ANALYSIS", activity.nav.currentBackStackEntry!!.arguments!!.getString("blocked_feature"))
    }

    @Test
    fun withoutTheServerTheLocalFallbackComesBackUncounted() {
        // Points the service at a loopback port the test expects to refuse, so the fragment
        // returns its local fallback and counts nothing.
        System.setProperty(ServiceEndpoints.PROPERTY, "http://127.0.0.1:1")
        val page = open(R.id.navigation_dashboard)
        page.command("submit")
        waitUntil { page.state().opt("result") is JSONObject }
        assertEquals(true, page.state().getJSONObject("result").getBoolean("localFallback"))
        assertEquals(0, quota().successfulUses(PaidFeature.CLOUD_ANALYSIS))
    }

    @Test
    fun cancelStopsARunningRequest() {
        // The socket is bound but never accepted or answered, so a request can connect yet no
        // reply arrives and loading stays true until cancelled.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty(ServiceEndpoints.PROPERTY, "http://127.0.0.1:${silent.localPort}")
            val page = open(R.id.navigation_dashboard)
            page.command("submit")
            waitUntil { page.state().getBoolean("loading") }
            page.command("cancel")
            // Cancel clears loading at once, without waiting for the request.
            assertFalse(page.state().getBoolean("loading"))
            // Gives the cancelled request time to finish; nothing it produced may reach the state,
            // so the result stays null.
            Thread.sleep(200)
            idle()
            assertEquals(JSONObject.NULL, page.state().get("result"))
        }
    }

    @Test
    fun professionalToolsGiveResultsCountedAgainstProfessionalTools() {
        val page = open(R.id.navigation_dashboard)
        // The professional command swaps in ProfessionalToolsFragment, an AnalysisWebFragment, so
        // the same command and state helpers apply.
        page.command("professional")
        val tools = activity.currentFragment as AnalysisWebFragment
        assertTrue(tools is ProfessionalToolsFragment)
        for (goal in listOf("doctor", "grade", "optimize", "report")) {
            tools.command("goal", "goal" to goal)
            // Each result carries a resultId; waiting for a new non-empty one separates this
            // goal's reply from the previous goal's.
            val previous = tools.state().optString("resultId")
            tools.command("submit")
            waitUntil { tools.state().optString("resultId").let { it.isNotEmpty() && it != previous } }
            val sections = titles(tools.state())
            // grade, optimize and report get AnalysisQuality's sections beside the service's.
            assertTrue("$goal: $sections", sections.contains(if (goal == "report") "实验步骤" else "代码作用"))
            // Goals other than doctor must come back with more than four sections once the extra
            // sections are added.
            if (goal != "doctor") assertTrue("$goal: $sections", sections.size > 4)
            // Only the doctor run is charged against PROFESSIONAL_TOOLS; a permanent purchase
            // unlock then lets the other three goals run without reaching the pay screen.
            if (goal == "doctor") {
                assertEquals(1, quota().successfulUses(PaidFeature.PROFESSIONAL_TOOLS))
                quota().grantPermanentUnlock(UnlockSource.PURCHASE)
            }
        }
        tools.command("back")
        assertEquals(R.id.navigation_dashboard, activity.nav.currentDestination?.id)
    }

    @Test
    fun libraryEditorClipboardShareAndNavigation() {
        val page = open(R.id.navigation_dashboard)
        page.command("edit", "code" to "a = 1;")
        // Saving is asynchronous, so the notice text marks completion.
        page.command("save")
        waitUntil { page.state().optString("notice") == "已保存到代码库" }
        page.command("library")
        waitUntil { page.state().opt("library") is JSONArray }
        val saved = page.state().getJSONArray("library").getJSONObject(0)
        assertEquals("a = 1;", saved.getString("code"))

        // clear empties the editor, and undo restores the text it held.
        page.command("clear")
        assertEquals("", page.state().getString("code"))
        page.command("undo")
        assertEquals("a = 1;", page.state().getString("code"))
        page.command("edit", "code" to "b = 2;")
        // Loading a saved row replaces unsaved edits with that row's code.
        page.command("load", "id" to saved.getInt("id"))
        assertEquals("a = 1;", page.state().getString("code"))
        page.command("delete", "id" to saved.getInt("id"))
        // Deletion refreshes the library asynchronously, so the empty list is awaited.
        waitUntil { page.state().optJSONArray("library")?.length() == 0 }

        page.command("submit")
        waitUntil { page.state().opt("result") is JSONObject }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        page.command("copyResult")
        // copyResult copies the whole result text, which includes its section titles.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("代码作用"))
        page.command("copyBlock", "text" to "块内容")
        assertEquals("块内容", clipboard.primaryClip!!.getItemAt(0).text)
        page.command("share")
        val chooser = shadowOf(activity).nextStartedActivity
        // share starts a chooser whose wrapped intent uses ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)

        page.command("settings")
        assertEquals(R.id.settingFragment, activity.nav.currentDestination?.id)
    }
}

class AnalysisQualityTest {
    @Test
    fun aReportWithAProductWarningStillRetitlesTheAnalysis() {
        val reply = CodeAnalysisDocument(listOf(
            AnalysisSection("代码作用", listOf(AnalysisBlock("计算 C。"))),
            AnalysisSection("问题与风险", listOf(AnalysisBlock("可改写为 A\\B。"))),
        ))
        // Even though the second section suggests A\B for C = A * B, the report goal still returns
        // exactly these three sections in this order.
        val titles = AnalysisQuality.prepare(reply, "C = A * B;", "report", "", "").sections.map { it.title }
        assertEquals(listOf("运算核对", "实验目的与原理", "实验结果待填写"), titles)
    }
}
