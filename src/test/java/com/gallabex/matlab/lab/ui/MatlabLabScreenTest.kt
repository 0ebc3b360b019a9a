/*
 * Drives the MATLAB lab screen end to end under Robolectric with native graphics. Each test
 * launches the main activity and fetches the activity-scoped MatlabLabViewModel. Clicks on the
 * screen change that instance's state, so the tests treat it as the one the screen drives. Tests
 * edit code through the view model, press Compose buttons by their visible text, and read both the
 * view model's state flows and the rendered Compose texts. The quota helper counts successful
 * local runs, so each test can check which runs were charged. A separate plain JUnit class checks
 * how plot axis ticks are labelled.
 */
package com.gallabex.matlab.lab.ui

import android.widget.Toast
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.clickCompose
import com.gallabex.matlab.composeTexts
import com.gallabex.matlab.idle
import com.gallabex.matlab.launchMain
import com.gallabex.matlab.nav
import com.gallabex.matlab.quota
import com.gallabex.matlab.lab.engine.EmbeddedMatlabEngine
import com.gallabex.matlab.lab.engine.RunRequest
import com.gallabex.matlab.waitUntil
import com.gallabex.muban.page1.DatabaseHelper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class MatlabLabScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var lab: MatlabLabViewModel
    /**
     * A getter rather than a stored value, so every lookup reads the current activity's decor
     * view.
     */
    private val root get() = activity.window.decorView

    @Before
    fun setUp() {
        activity = launchMain()
        // ViewModelProvider keys instances by class in the activity's store, so an existing
        // instance is returned and the factory is only used if none exists yet.
        lab = ViewModelProvider(activity, MatlabLabViewModel.Factory(activity, activity))[MatlabLabViewModel::class.java]
        // Pressing run before the engine is ready would not start a run, so setup blocks until
        // canRun turns true.
        waitUntil { lab.runUiState.value.canRun }
    }

    /**
     * Waits for either terminal status without asserting which one, so callers check Success or
     * Error themselves.
     */
    private fun runAndWait() {
        clickCompose(root, "运行")
        waitUntil { lab.runUiState.value.status.let { it == RunStatus.Success || it == RunStatus.Error } }
    }

    @Test
    fun homeTabRunsCodeAndShowsConsoleVariablesAndPlot() {
        // The assignment should print x = 42 in the console, and the plot call should yield one
        // series whose y values are 1, 4 and 9.
        lab.updateCode("x = 6 * 7\nplot([1 4 9])")
        // Lets the edit reach the composed editor before the run button is pressed.
        idle()
        runAndWait()
        assertEquals(RunStatus.Success, lab.runUiState.value.status)
        // The result sheet opens on the new plot; the console and variables tabs show the rest.
        assertTrue(composeTexts(root).any { it.contains("共 3 个数据点") })
        // The plot call has three values, matching the three data points reported in the result
        // sheet.
        assertEquals(listOf(1.0, 4.0, 9.0), lab.plotState.value.selectedPlot!!.series.single().y)
        lab.selectTab(MatlabLabTab.Console)
        idle()
        assertTrue(composeTexts(root).any { it.contains("x = 42") })
        lab.selectTab(MatlabLabTab.Variables)
        idle()
        assertTrue(composeTexts(root).contains("x"))
        // One finished run spends exactly one local execution use.
        assertEquals(1, quota().successfulUses(PaidFeature.LOCAL_EXECUTION))

        // Opening the plot shows it full screen; export writes a PNG and says where.
        lab.selectTab(MatlabLabTab.Plot)
        activity.nav.navigate(R.id.matlabPlotFragment)
        idle()
        clickCompose(root, "导出")
        // Export completes asynchronously, so the toast is awaited rather than read at once.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("图片已导出：content://media/"))
    }

    @Test
    fun anErrorLeadsToItsLineAndBlankCodeSpendsNothing() {
        lab.updateCode("a = 1;\nb = a + missing;")
        runAndWait()
        val error = lab.consoleState.value.entries.mapNotNull { it.error }.single()
        assertEquals(2, error.line)
        // The clickable console entry exposes its message followed by the line hint; clicking it
        // moves the editor's focus line to 2.
        clickCompose(root, lab.consoleState.value.entries.first { it.error != null }.let { it.text + "（第 2 行，点按定位）" })
        assertEquals(2, lab.editorState.value.focusLine)
        // A run that ends in an error is not charged.
        assertEquals(0, quota().successfulUses(PaidFeature.LOCAL_EXECUTION))

        // Whitespace-only code never starts a run: the status stays Idle and the count stays 0.
        lab.updateCode("   ")
        clickCompose(root, "运行")
        assertEquals(RunStatus.Idle, lab.runUiState.value.status)
        assertEquals(0, quota().successfulUses(PaidFeature.LOCAL_EXECUTION))
    }

    @Test
    fun fiveFreeRunsThenThePayScreenAndTheRunResumesAfterUnlock() {
        lab.updateCode("y = 1;")
        // Five successful runs in a row bring the count to 5.
        repeat(5) { runAndWait() }
        assertEquals(5, quota().successfulUses(PaidFeature.LOCAL_EXECUTION))
        // The sixth press opens the pay screen instead of running, naming the blocked feature in
        // its arguments.
        clickCompose(root, "运行")
        assertEquals(R.id.payFragment, activity.nav.currentDestination?.id)
        assertEquals("LOCAL_EXECUTION", activity.nav.currentBackStackEntry!!.arguments!!.getString("blocked_feature"))

        // Snapshot of the console, so the wait below can tell fresh output from the old output.
        val runsBefore = lab.consoleState.value
        // Writing the unlocked feature into the lab entry's saved state and popping back stands in
        // for the pay screen; the lab then reruns on its own.
        activity.nav.previousBackStackEntry!!.savedStateHandle["payment_unlocked_feature"] = "LOCAL_EXECUTION"
        activity.nav.popBackStack()
        waitUntil { lab.runUiState.value.status == RunStatus.Success && lab.consoleState.value != runsBefore }
    }

    @Test
    fun saveSettingsAndExamples() {
        lab.updateCode("z = 3;")
        clickCompose(root, "保存到代码库")
        assertEquals("已保存到代码库", ShadowToast.getTextOfLatestToast())
        // The saved row is read back through a new DatabaseHelper on the same activity.
        assertEquals(listOf("z = 3;"), DatabaseHelper(activity).getAllCodes().map { it.codeContent })
        // Blank code is refused with a prompt toast instead of being saved.
        lab.updateCode(" ")
        clickCompose(root, "保存到代码库")
        assertEquals("请先输入 MATLAB 代码", ShadowToast.getTextOfLatestToast())

        // Blocks closed by end, on their own line or later, indent as MATLAB does.
        lab.updateCode("parfor k = 1:2\nif k, y = k; end\nz = k;\nend\nw = 1;")
        lab.formatCode()
        // The one-line if ... end opens and closes on one line, so it adds no depth. z = k stays
        // one level inside parfor, and the closing end brings w back to column zero.
        assertEquals("parfor k = 1:2\n    if k, y = k; end\n    z = k;\nend\nw = 1;", lab.editorState.value.code)

        clickCompose(root, "设置")
        assertEquals(R.id.settingFragment, activity.nav.currentDestination?.id)

        // The full lab screen lists the examples; one loads into the editor and runs.
        activity.nav.navigate(R.id.matlabLabFragment)
        idle()
        assertTrue(composeTexts(root).contains("示例"))
        // The example is picked by title; inserting it sets the editor text to exactly its code.
        lab.insertExample(MATLAB_EXAMPLES.single { it.title == "求解线性方程" })
        idle()
        assertEquals(MATLAB_EXAMPLES.single { it.title == "求解线性方程" }.code, lab.editorState.value.code)
        runAndWait()
        assertEquals(RunStatus.Success, lab.runUiState.value.status)
        // The example assigns x, so a successful run leaves x in the workspace.
        assertTrue(lab.workspaceState.value.variables.any { it.name == "x" })
    }

    @Test
    fun clearingTheViewModelReleasesItsEngine() {
        val engine = EmbeddedMatlabEngine()
        val store = ViewModelStore()
        // A view model in its own store, given an engine the test keeps a handle to.
        ViewModelProvider(store, viewModelFactory { initializer { MatlabLabViewModel(SavedStateHandle(), engine) } })[MatlabLabViewModel::class.java]
        idle()
        // Clearing the store calls onCleared on the view models it holds, which is expected to
        // release the engine.
        store.clear()
        idle()
        // A released engine ignores runs.
        val firstEvent = runBlocking {
            // UNDISPATCHED subscribes the collector before run is called, so an emitted event
            // could not be missed; the one-second timeout turns silence into null.
            val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(1_000) { engine.events.first() } }
            engine.run(RunRequest("x = 1"))
            event.await()
        }
        assertEquals(null, firstEvent)
    }
}

class PlotAxisTicksTest {
    @Test
    fun largeAndSmallTicksUseExponentForm() {
        // Labels depend on the value and its neighbouring ticks: millions and ten-thousandths
        // switch to exponent form, while 1.5 between 1 and 2 stays decimal.
        assertEquals("2e6", formatPlotTick(2_000_000.0, listOf(0.0, 1_000_000.0, 2_000_000.0)))
        assertEquals("2.5e-4", formatPlotTick(0.00025, listOf(0.0002, 0.00025, 0.0003)))
        assertEquals("1.5", formatPlotTick(1.5, listOf(1.0, 1.5, 2.0)))
    }
}
