/*
 * Shared Robolectric helpers for the app's tests. launchMain sets global state first (no
 * animations, consent stored, an endpoint address if none is set) and then starts MainActivity.
 * idle and waitUntil drive the main looper step by step, and waitUntil also leaves real time for
 * background threads. composeNodes walks every Compose root under a view and lays it out;
 * composeTexts and clickCompose build on those nodes. AppWithServer starts a StandInServer before
 * it launches the activity, and it closes the server after each test.
 */
package com.gallabex.matlab

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as it runs after the consent gate. */
internal fun launchMain(): MainActivity {
    // Robolectric's frame clock stands still within a step, so animations are turned off as in UI tests.
    android.provider.Settings.Global.putFloat(
        RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f,
    )
    // Consent must be stored before the activity is built, because MainActivity without consent
    // finishes and starts FirstActivity, as MainShellTest checks.
    PrivacyConsentStore.grantCurrentConsent(RuntimeEnvironment.getApplication())
    // Without a stand-in server the endpoints go to a closed local port, never to the real hosts.
    if (System.getProperty(ServiceEndpoints.PROPERTY) == null) System.setProperty(ServiceEndpoints.PROPERTY, "http://127.0.0.1:1")
    // setup() takes the activity through create, start and resume; the extra idle lets posted work
    // and the first composition run before the caller reads views.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/** Runs the main looper one frame ahead, so Compose recomposes and lays out. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

/** Runs the main looper until [condition] holds; background work (engine, HTTP) meanwhile goes on. */
internal fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, because the looper's clock is virtual while engine and HTTP
    // threads run in real time.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        idle()
        if (condition()) return
        // The condition is checked after every idle, before this assertion, so a condition met on
        // the last step still passes.
        assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
        // The sleep gives background threads real time to make progress before the next frame.
        Thread.sleep(10)
    }
}

internal val MainActivity.nav: NavController get() = findNavController(R.id.main_fragment)

/**
 * The fragment the nav host shows now; the !! throws NullPointerException if the host or its
 * primary navigation fragment is missing.
 */
internal val MainActivity.currentFragment: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.main_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/**
 * Each call makes a new UsageQuotaManager on the application context.
 */
internal fun quota() = UsageQuotaManager(RuntimeEnvironment.getApplication())

/** Compose semantics nodes of every Compose root under [root]. */
internal fun composeNodes(root: android.view.View): List<androidx.compose.ui.semantics.SemanticsNode> {
    // Depth-first, with each parent listed before its children.
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<androidx.compose.ui.semantics.SemanticsNode> =
        listOf(node) + node.children.flatMap(::walk)
    // Lists the view itself and then every descendant, depth-first.
    fun views(view: android.view.View): List<android.view.View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    // Robolectric draws nothing, and Compose lays out changed nodes while drawing, so layout here.
    return views(root).filterIsInstance<androidx.compose.ui.platform.ViewRootForTest>()
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/**
 * Joins the Text values and then the ContentDescription values, with no separator; for example,
 * Text ["Go"] and description ["icon"] give "Goicon", and a node with neither gives an empty
 * string.
 */
internal fun androidx.compose.ui.semantics.SemanticsNode.label(): String {
    val config = config
    val text = if (androidx.compose.ui.semantics.SemanticsProperties.Text in config) config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("") { it.text } else ""
    val description = if (androidx.compose.ui.semantics.SemanticsProperties.ContentDescription in config) config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription].joinToString("") else ""
    return text + description
}

/** The texts and descriptions the Compose screens under [root] show. */
internal fun composeTexts(root: android.view.View): List<String> = composeNodes(root).map { it.label() }.filter { it.isNotEmpty() }

/** Clicks the clickable Compose node that shows [label] (its own text or a child's). */
internal fun clickCompose(root: android.view.View, label: String) {
    fun clickable(node: androidx.compose.ui.semantics.SemanticsNode): androidx.compose.ui.semantics.SemanticsNode? =
        if (androidx.compose.ui.semantics.SemanticsActions.OnClick in node.config) node else node.parent?.let(::clickable)
    // Takes the first node in tree order whose label matches exactly, then climbs to the nearest
    // node, itself included, that has an OnClick action.
    val node = composeNodes(root).firstOrNull { it.label() == label }?.let(::clickable)
        ?: throw AssertionError("no clickable '$label' in ${composeTexts(root)}")
    // The action is invoked directly, with no touch event; idle then runs the recomposition it
    // causes.
    node.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** The stand-in server and MainActivity past the consent gate, for each test of a class. */
class AppWithServer : org.junit.rules.ExternalResource() {
    /**
     * Set in before(), so both fields can be used only inside a test.
     */
    lateinit var server: com.gallabex.stubs.StandInServer
    lateinit var activity: MainActivity

    override fun before() {
        server = com.gallabex.stubs.StandInServer.start()
        activity = launchMain()
    }

    /**
     * Only the server is closed here; the activity is not destroyed by this rule.
     */
    override fun after() = server.close()
}
