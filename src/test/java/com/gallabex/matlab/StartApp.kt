/*
 * Walks through the app's start rather than asserting results. It launches FirstActivity, records
 * the consent dialog, agrees, builds MainActivity from the intent FirstActivity started, and
 * selects each bottom-bar item. For each screen, show prints the distinct visible texts from
 * TextViews, content descriptions and Compose semantics, then draws the view into a PNG under
 * target/start. A tab that throws is reported and skipped, so the remaining tabs still run.
 */
package com.gallabex.matlab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.gallabex.stubs.StandInServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, its host here (README: `mvn -B -ntp test -Dtest=StartApp`):
 * launches FirstActivity as the launcher does, agrees to the consent, follows into MainActivity and
 * visits each bottom tab, with the stand-in server for the remote endpoints. For every screen it prints the visible texts and saves a PNG under
 * target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * mkdirs runs when the test instance is made and does nothing if the folder exists.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() = StandInServer.start().use { startApp() }

    private fun startApp() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val first = Robolectric.buildActivity(FirstActivity::class.java, launcher).setup().get()
        idle()
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        show("consent", consent.window!!.decorView)
        consent.findViewById<View>(R.id.but_ok)!!.performClick()
        idle()
        val next = shadowOf(first).nextStartedActivity
        // MainActivity is built from the very intent FirstActivity started, extras included.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomBar)
        for (index in 0 until bar.menu.size()) {
            val item = bar.menu.getItem(index)
            runCatching {
                bar.selectedItemId = item.itemId
                idle()
                // The file name joins the item's 1-based position and its resource entry name, for
                // example tab-1-navigation_home when the first item's entry is navigation_home.
                show("tab-${index + 1}-${main.resources.getResourceEntryName(item.itemId)}", main.window.decorView)
            }.onFailure { println("== ${item.title}: not available (${it.javaClass.simpleName}: ${it.message})") }
        }
    }

    /**
     * This private idle hides the file-level one inside this class; it runs only the tasks already
     * due and does not move the clock 20 ms ahead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(name: String, root: View) {
        println("== $name")
        // distinct drops repeated texts and keeps the first-seen order.
        texts(root).distinct().forEach { println("  $it") }
        runCatching {
            // A view that was never laid out reports width 0, so a 1080 by 1920 bitmap is used
            // instead.
            val width = root.width.takeIf { it > 0 } ?: 1080
            val height = root.height.takeIf { it > 0 } ?: 1920
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Under GraphicsMode NATIVE, draw puts real pixels into the bitmap.
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("  (no PNG: ${it.message})") }
    }

    private fun texts(view: View): List<String> {
        // A hidden view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = when {
            // The when picks one source per view: Compose semantics, then non-blank TextView text,
            // then the content description in brackets, so a TextView with blank text falls
            // through to its description.
            view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            view.contentDescription != null -> listOf("[${view.contentDescription}]")
            else -> emptyList()
        }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return own + children.orEmpty()
    }

    private fun semantics(node: SemanticsNode): List<String> {
        val config = node.config
        val own = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.take(200)) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        // Blank strings are dropped; a node's own texts come before its children's, in tree order.
        return own.filter { it.isNotBlank() } + node.children.flatMap { semantics(it) }
    }
}
