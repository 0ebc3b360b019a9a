/*
 * Tests the consent gate of FirstActivity. Agreeing stores consent, starts MainActivity and
 * finishes, and a later launch skips the dialog. Declining finishes with no consent stored and no
 * activity started. Each document link opens a dialog with a title and a WebView loaded with HTML.
 * Every check finds its dialog through ShadowDialog.getLatestDialog, so it reads whichever dialog
 * opened most recently.
 */
package com.gallabex.matlab

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentGateTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity with a launcher intent and runs it to resumed, as a tap on the home
     * screen would.
     */
    private fun launch() = Robolectric.buildActivity(
        FirstActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    /**
     * The cast fails the test if the latest dialog is missing or is not an AlertDialog.
     */
    private fun consentDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun firstLaunchAsksAndAgreeOpensMainAndIsRemembered() {
        val activity = launch()
        val dialog = consentDialog()
        assertTrue(dialog.isShowing)
        assertFalse(PrivacyConsentStore.hasCurrentConsent(context))

        dialog.findViewById<TextView>(R.id.but_ok)!!.performClick()
        // Runs the work the click posted before the stored consent and the started activity are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(PrivacyConsentStore.hasCurrentConsent(context))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // A second launch goes straight through without a dialog.
        ShadowDialog.reset()
        val second = launch()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    @Test
    fun declineFinishesWithoutConsent() {
        val activity = launch()
        consentDialog().findViewById<TextView>(R.id.but_return)!!.performClick()
        assertTrue(activity.isFinishing)
        assertFalse(PrivacyConsentStore.hasCurrentConsent(context))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun documentLinksOpenTheirDocuments() {
        launch()
        val consent = consentDialog()
        // Each triple holds a link view id, the expected dialog title, and text the loaded HTML
        // must contain.
        for ((linkId, title, doc) in listOf(
            Triple(R.id.YinSi, "用户协议", "用户协议"),
            Triple(R.id.YongHu, "隐私政策", "隐私政策")
        )) {
            consent.findViewById<TextView>(linkId)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The document dialog opens over the consent dialog, so it is now the latest one.
            val documentDialog = ShadowDialog.getLatestDialog() as Dialog
            assertTrue(documentDialog.isShowing)
            assertEquals(title, documentDialog.findViewById<TextView>(R.id.third_title).text.toString())
            // Robolectric records the last loadDataWithBaseURL call; null here would mean the
            // WebView was never loaded that way.
            val html = shadowOf(documentDialog.findViewById<WebView>(R.id.third_webview)).lastLoadDataWithBaseURL
            assertNotNull(html)
            assertTrue(html.data.contains(doc))
        }
    }
}
